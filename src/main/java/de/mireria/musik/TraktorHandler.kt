/*
 * Imports Traktor NML with SAX. A collection ENTRY builds a map from its attributes, its LOCATION
 * key and its INFO playtime, and is stored in titel under that key when it closes. A NODE of type
 * PLAYLIST supplies the name, PLAYLIST opens a list, and each PRIMARYKEY adds a resolved or
 * fallback entry. Closing PLAYLIST emits the list and resets the shared holders.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class TraktorHandler(
    private val liste: Ref.ObjectRef<Pair<String, MutableList<ImportEintrag>>?>,
    private val eintrag: Ref.ObjectRef<HashMap<String, String>?>,
    private val listenName: Ref.ObjectRef<String?>,
    private val titel: HashMap<String, ImportEintrag>,
    private val listen: MutableList<ImportListe>,
) : DefaultHandler() {
    override fun startElement(ns: String?, local: String?, q: String, a: Attributes) {
        when (q.uppercase()) {
            // Playlist-Knoten liefern den Namen der folgenden PLAYLIST.
            "NODE" -> if (SicheresXml.wert(a, "TYPE")?.equals("PLAYLIST", ignoreCase = true) == true) {
                listenName.element = SicheresXml.wert(a, "NAME")
            }
            "PLAYLIST" -> liste.element = Pair(listenName.element ?: "Traktor", mutableListOf())
            // Einträge außerhalb einer Playlist gehören zur Sammlung.
            "ENTRY" -> if (liste.element == null) {
                val e = HashMap<String, String>()
                SicheresXml.wert(a, "TITLE")?.let { e["titel"] = it }
                SicheresXml.wert(a, "ARTIST")?.let { e["interpret"] = it }
                eintrag.element = e
            }
            "LOCATION" -> eintrag.element?.set("key", ListenImport.Xml.traktorSchluessel(
                SicheresXml.wert(a, "VOLUME"), SicheresXml.wert(a, "DIR"), SicheresXml.wert(a, "FILE"),
            ))
            // Unbekannte Schlüssel werden als Pfadeintrag übernommen.
            "PRIMARYKEY" -> SicheresXml.wert(a, "KEY")?.let { key ->
                liste.element?.second?.add(titel[key] ?: ImportEintrag(ListenImport.pfadAus(ListenImport.Xml.traktorPfadVon(key))))
            }
            // PLAYTIME gehört zum gerade offenen ENTRY.
            "INFO" -> SicheresXml.wert(a, "PLAYTIME")?.let { eintrag.element?.set("dauer", it) }
        }
    }
    override fun endElement(ns: String?, local: String?, q: String) {
        when (q.uppercase()) {
            "ENTRY" -> eintrag.element?.let { e ->
                e["key"]?.let { k -> titel[k] = ImportEintrag(
                    ListenImport.pfadAus(ListenImport.Xml.traktorPfadVon(k)), e["interpret"], e["titel"], e["dauer"]?.toIntOrNull(),
                ); eintrag.element = null }
            }
            "PLAYLIST" -> {
                liste.element?.let { listen += ImportListe(it.first, it.second) }
                liste.element = null
                // Clearing the name lets a later playlist without a NODE fall back to the default.
                listenName.element = null
            }
        }
    }
}
