/*
 * Reads one B4S playlist with SAX and appends one ImportEintrag per entry to aus. The playlist
 * label goes into listenName. Each entry gathers its path, name and length in a map held in spur.
 * Element text builds up in sb, and the entry is emitted when its closing tag arrives.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** Liest die Einträge einer B4S-Playlist. */
class B4sHandler(
    private val sb: StringBuilder,
    private val listenName: Ref.ObjectRef<String?>,
    private val spur: Ref.ObjectRef<HashMap<String, String>?>,
    private val aus: MutableList<ImportEintrag>,
) : DefaultHandler() {
    override fun startElement(n: String?, l: String?, q: String, a: Attributes) {
        // The buffer is cleared at each opening tag, so endElement sees only the text of the
        // innermost element, such as name.
        sb.setLength(0)
        when (q.lowercase()) {
            "playlist" -> listenName.element = SicheresXml.wert(a, "label")
            "entry" -> spur.element = HashMap<String, String>().apply {
                SicheresXml.wert(a, "Playstring")?.let { this["pfad"] = it }
            }
        }
    }
    override fun characters(ch: CharArray, s: Int, len: Int) { sb.appendRange(ch, s, s + len) }
    override fun endElement(n: String?, l: String?, q: String) {
        // When no entry is open, nothing is recorded, so name and length elements outside an entry
        // are ignored.
        val spur = spur.element ?: return
        when (q.lowercase()) {
            "name" -> spur["name"] = sb.toString().trim()
            "length" -> spur["dauer"] = sb.toString().trim()
            "entry" -> {
                // An entry without a Playstring is dropped, but spur is still reset below.
                spur["pfad"]?.let { pfad ->
                    val (kuenstler, titel) = ListenImport.trenne(spur["name"].orEmpty())
                    aus += ImportEintrag(
                        ListenImport.pfadAus(pfad), kuenstler, titel,
                        spur["dauer"]?.toLongOrNull()?.let { (it / 1000).toInt() }?.takeIf { it > 0 },
                    )
                }
                this.spur.element = null
            }
        }
    }
}
