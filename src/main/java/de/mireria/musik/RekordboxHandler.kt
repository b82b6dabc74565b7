/*
 * Imports rekordbox XML with SAX. TRACK elements inside COLLECTION are indexed in titel by TrackID
 * and in nachOrt by Location. Every NODE pushes a frame onto offen: a name plus a list for
 * playlists, and null otherwise. A TRACK outside the collection adds its resolved reference to the
 * innermost frame. The closing NODE emits that frame as an ImportListe, so the collection must
 * come before the playlists.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class RekordboxHandler(
    private val inSammlung: Ref.BooleanRef,
    private val offen: ArrayDeque<Pair<String, MutableList<ImportEintrag>>?>,
    private val titel: HashMap<String, ImportEintrag>,
    private val nachOrt: HashMap<String, ImportEintrag>,
    private val listen: MutableList<ImportListe>,
) : DefaultHandler() {
    override fun startElement(n: String?, l: String?, q: String, a: Attributes) {
        // Tag names are compared without regard to case.
        when (q.uppercase()) {
            "COLLECTION" -> inSammlung.element = true
            // Nur Knoten vom Typ 1 sind Playlists; für alle anderen wird null gestapelt, damit das Ende-Element passt.
            "NODE" -> offen.addLast(
                if (SicheresXml.wert(a, "Type") == "1") (SicheresXml.wert(a, "Name") ?: "rekordbox") to mutableListOf() else null,
            )
            "TRACK" -> {
                if (inSammlung.element) {
                    val ort = SicheresXml.wert(a, "Location")
                    val eintrag = ImportEintrag(
                        ort?.let { ListenImport.pfadAus(it) },
                        SicheresXml.wert(a, "Artist"), SicheresXml.wert(a, "Name"),
                        SicheresXml.wert(a, "TotalTime")?.toIntOrNull(),
                    )
                    SicheresXml.wert(a, "TrackID")?.let { titel[it] = eintrag }
                    ort?.let { nachOrt[it] = eintrag }
                } else {
                    // A null frame also ends here, so tracks directly under a non-playlist node
                    // are ignored.
                    val liste = offen.lastOrNull() ?: return
                    // Unaufgelöste Verweise, die wie ein Pfad aussehen, bleiben als Pfadeintrag erhalten.
                    val ref = (SicheresXml.wert(a, "Key") ?: return)
                    // The Key is looked up by TrackID first, then by Location. Any other key that
                    // contains a slash or backslash is kept as a path.
                    val eintrag = titel[ref] ?: nachOrt[ref]
                        ?: if (ref.contains('/') || ref.contains('\\'))
                            ImportEintrag(ListenImport.pfadAus(ref)) else null
                    eintrag?.let { liste.second += it }
                }
            }
        }
    }
    override fun endElement(n: String?, l: String?, q: String) {
        when (q.uppercase()) {
            "COLLECTION" -> inSammlung.element = false
            "NODE" -> offen.removeLastOrNull()?.let { (name, titel2) ->
                listen += ImportListe(name, titel2)
            }
        }
    }
}
