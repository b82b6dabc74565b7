/*
 * SAX handler for XSPF that gathers the fields of each track into a map held in spur and turns
 * that map into an ImportEintrag when the track closes. Outside any track, a title element sets
 * the playlist title instead. Namespace prefixes are dropped by taking the text after the colon,
 * and names are compared in lowercase.
 */
package de.mireria.musik

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/** XML-Streaming für XSPF: je `track` die Felder `location`, `title`, `creator`, `duration`. */
class XspfHandler(
    private val sb: StringBuilder,
    private val spur: Ref.ObjectRef<HashMap<String, String>?>,
    private val aus: MutableList<ImportEintrag>,
    private val titel: Ref.ObjectRef<String?>,
) : DefaultHandler() {
    override fun startElement(uri: String?, local: String?, q: String, a: Attributes?) {
        sb.setLength(0)
        // spur is non-null only between a track's start and end tags, which is how endElement
        // tells track fields from playlist-level elements.
        if (q.substringAfter(':').equals("track", true)) spur.element = HashMap()
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        sb.append(ch, start, length)
    }

    override fun endElement(uri: String?, local: String?, q: String) {
        val elem = q.substringAfter(':').lowercase()
        val wert = sb.toString().trim()
        val s = spur.element
        when {
            elem == "track" && s != null -> {
                // A track without a location is still added, with a null pfad; a missing creator,
                // title or duration also gives null.
                aus += ImportEintrag(
                    pfad = s["location"]?.let { ListenImport.pfadAus(it) },
                    interpret = s["creator"],
                    titel = s["title"],
                    dauerS = s["duration"]?.toLongOrNull()?.let { (it / 1000).toInt() },
                )
                // Resetting to null lets a title after this track count as the playlist title
                // again.
                spur.element = null
            }
            s != null && elem in setOf("location", "title", "creator", "duration") && wert.isNotEmpty() ->
                s.putIfAbsent(elem, wert)
            // Each non-empty title outside a track overwrites the previous one, so the last one
            // wins.
            s == null && elem == "title" && wert.isNotEmpty() -> titel.element = wert
        }
    }
}
