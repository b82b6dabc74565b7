/*
 * Gathers tracks and playlists with SAX from an iTunes library plist. Every dict or array pushes
 * an ItunesRahmen onto stapel, and itunesPfad derives the current path from that stack. A
 * three-part path under Tracks collects one track map, and under Playlists it collects a playlist
 * map plus its ids. When a track dict closes, it is filed in titel. A playlist resolves its ids
 * through titel when it closes, so Tracks must come before Playlists in the file.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Sammelt Titel und Listen streambar aus der iTunes-Mediathek. */
class ItunesHandler(
    private val sb: StringBuilder,
    private val stapel: ArrayDeque<ItunesRahmen>,
    private val track: Ref.ObjectRef<HashMap<String, String>>,
    private val liste: Ref.ObjectRef<HashMap<String, String>>,
    private val listenIds: Ref.ObjectRef<MutableList<String>>,
    private val titel: HashMap<String, ImportEintrag>,
    private val listen: MutableList<ImportListe>,
) : DefaultHandler() {
    override fun startElement(n: String?, l: String?, q: String, a: Attributes?) {
        sb.setLength(0)
        when (q) {
            "dict", "array" -> {
                val parent = stapel.lastOrNull()
                // Elternname: Schlüssel des umschließenden Wörterbuchs, sonst „#" für Listenelemente.
                val elternName = when {
                    parent == null -> "root"
                    parent.istDict -> parent.key.orEmpty()
                    else -> "#"
                }
                // The parent's key is used up once it names this container, so the parent's next
                // value is not filed under a stale key.
                parent?.takeIf { it.istDict }?.key = null
                // The 32nd nested container throws IllegalArgumentException, which aborts the
                // parse.
                require(stapel.size < 32) { "Die Datei ist ungewöhnlich tief verschachtelt" }
                stapel.addLast(ItunesRahmen(q == "dict", elternName))
                val pfad = ListenImport.Xml.itunesPfad(stapel)
                if (pfad.size == 3 && pfad[1] == "Tracks") track.element = HashMap()
                if (pfad.size == 3 && pfad[1] == "Playlists") {
                    liste.element = HashMap()
                    listenIds.element = mutableListOf()
                }
            }
            "true", "false" -> ListenImport.Xml.itunesWert(stapel, track, liste, listenIds, q)
        }
    }
    override fun characters(ch: CharArray, s: Int, len: Int) { sb.appendRange(ch, s, s + len) }
    override fun endElement(n: String?, l: String?, q: String) {
        when (q) {
            "key" -> stapel.lastOrNull()?.key = sb.toString()
            "string", "date", "integer", "real" -> ListenImport.Xml.itunesWert(stapel, track, liste, listenIds, sb.toString())
            "dict", "array" -> {
                val pfad = ListenImport.Xml.itunesPfad(stapel)
                if (q == "dict" && pfad.size == 3 && pfad[1] == "Tracks") {
                    val t = track.element
                    val id = t["Track ID"] ?: pfad[2] // Schlüssel im Tracks-Wörterbuch als Rückfall
                    titel[id] = ImportEintrag(
                        t["Location"]?.let { ListenImport.pfadAus(it) },
                        t["Artist"], t["Name"],
                        t["Total Time"]?.toLongOrNull()?.let { (it / 1000).toInt() },
                    )
                }
                if (q == "dict" && pfad.size == 3 && pfad[1] == "Playlists") {
                    val p = liste.element
                    // The master library, special kinds, folders and hidden playlists are skipped.
                    if (p["Master"] != "true" && !p.containsKey("Distinguished Kind")
                        && p["Folder"] != "true" && p["Visible"] != "false"
                    ) {
                        listen += ImportListe(p["Name"] ?: "iTunes-Liste",
                            listenIds.element.mapNotNull { titel[it] })
                    }
                }
                // The frame is popped only after the checks, so itunesPfad still includes the
                // container that is closing.
                stapel.removeLastOrNull()
            }
        }
    }
}
