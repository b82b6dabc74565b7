/*
 * Turns each song element of a VirtualDJ database into an ImportEintrag appended to the caller's
 * list, reading path, artist, title and length from its attributes; the element name is matched
 * case-insensitively.
 */
package de.mireria.musik

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** VirtualDJ: Songs stehen als `song`-Elemente mit Attributen. */
class VirtualDjHandler(private val aus: MutableList<ImportEintrag>) : DefaultHandler() {
    override fun startElement(uri: String?, local: String?, q: String, a: Attributes) {
        if (q.equals("song", true)) {
            // A song without a path attribute is skipped entirely rather than added with a null
            // path.
            val pfad = SicheresXml.wert(a, "path") ?: return
            aus += ImportEintrag(
                pfad = ListenImport.pfadAus(pfad),
                interpret = SicheresXml.wert(a, "artist"),
                titel = SicheresXml.wert(a, "title"),
                // Die Länge steht als Dezimalzahl; Nachkommastellen entfallen.
                dauerS = SicheresXml.wert(a, "songlength")?.toDoubleOrNull()?.toInt(),
            )
        }
    }
}
