/*
 * SAX handler for WPL playlists that collects one ImportEintrag per media element and the playlist
 * title from the head section. All state lives in holders passed in by the caller: sb buffers the
 * current element's text, inKopf marks being inside head, and titel receives the header title. The
 * caller reads aus and titel once parsing has finished.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** `<media src=… trackArtist=…>` je Lied, Kopftitel aus `<head><title>`. */
class WplHandler(
    private val sb: StringBuilder,
    private val inKopf: Ref.BooleanRef,
    private val aus: MutableList<ImportEintrag>,
    private val titel: Ref.ObjectRef<String?>,
) : DefaultHandler() {
    override fun startElement(uri: String?, local: String?, q: String, a: Attributes) {
        // Clearing on every opening tag means only text after the most recent start tag reaches
        // endElement, so a title's value is not mixed with earlier text.
        sb.setLength(0)
        when (q.lowercase()) {
            "head" -> inKopf.element = true
            "media" -> {
                val src = SicheresXml.wert(a, "src") ?: return
                // Duration is in milliseconds and is truncated to seconds, so 215999 gives 215; a
                // non-numeric value gives null. The artist falls back to albumArtist.
                aus += ImportEintrag(
                    pfad = ListenImport.pfadAus(src),
                    interpret = SicheresXml.wert(a, "trackArtist") ?: SicheresXml.wert(a, "albumArtist"),
                    titel = SicheresXml.wert(a, "trackTitle"),
                    dauerS = SicheresXml.wert(a, "duration")?.toLongOrNull()?.let { (it / 1000).toInt() },
                )
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun endElement(uri: String?, local: String?, q: String) {
        // A title outside head is ignored, and a blank head title is stored as null.
        when (q.lowercase()) {
            "title" -> if (inKopf.element) titel.element = sb.toString().trim().ifBlank { null }
            "head" -> inKopf.element = false
        }
    }
}
