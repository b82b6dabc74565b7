/*
 * Converts between M3U8 text and Inhalt. dekodiere first turns raw bytes into text, lies then
 * parses that text line by line, and schreib produces text that lies reads back as the same name,
 * paths and missing entries. On reading, paths are resolved against the list's folder; on writing,
 * they are emitted exactly as given.
 */
package de.mireria.musik

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Lesen und Schreiben von M3U8-Listen: `#PLAYLIST:` trägt den Namen, `#LOGE-FEHLT:`-Zeilen
 * stehen für fehlende Quellen ([Fehlt]), übrige `#`-Zeilen werden ignoriert.
 */
object M3u {
    data class Inhalt(
        val name: String?,
        val pfade: List<String>,
        /** Fehlende Quellen aus `#LOGE-FEHLT:`-Zeilen. */
        val fehlend: List<Fehlt> = emptyList(),
    )

    /**
     * Zerlegt bereits dekodierten Text in Name, Pfade und fehlende Quellen. Tolerant: `#`-Zeilen außer
     * `#PLAYLIST:` und `#LOGE-FEHLT:` werden ignoriert (Extern-Import). Pfade werden relativ zu
     * [ordnerDerListe] aufgelöst; nicht auflösbare entfallen. `#LOGE-FEHLT`-Zeilen landen
     * in [Inhalt.fehlend], *nicht* in [Inhalt.pfade].
     */
    fun lies(text: String, ordnerDerListe: String): Inhalt {
        var name: String? = null
        val pfade = ArrayList<String>()
        val fehlend = ArrayList<Fehlt>()
        /**
         * A leading BOM is stripped so the first line can still match a directive. lineSequence
         * splits on \n, \r\n and \r alike.
         */
        for (zeile in text.removePrefix("\uFEFF").lineSequence()) {
            val z = zeile.trim()
            if (z.isEmpty()) continue
            // The name is everything after the first colon, so "#PLAYLIST: A:B" gives "A:B". A
            // later #PLAYLIST line overrides an earlier one, and an empty name gives null.
            if (z.startsWith("#PLAYLIST:")) name = z.substringAfter(':').trim().ifBlank { null }
            else if (z.startsWith("#LOGE-FEHLT:")) Fehlt.aus(z)?.let(fehlend::add)
            else if (!z.startsWith("#")) Pfade.aufloesen(z, ordnerDerListe)?.let(pfade::add)
        }
        return Inhalt(name, pfade, fehlend)
    }

    /** Schreibt Kopf, `#PLAYLIST:`-Namen, je Pfad eine Zeile und die Zeilen der fehlenden Quellen. */
    fun schreib(name: String, pfade: List<String>, fehlend: List<Fehlt> = emptyList()): String = buildString {
        append("#EXTM3U\n")
        // Eine Zeile: kein Zeilenumbruch darf den #PLAYLIST:-Round-Trip brechen.
        val einzeilig = name.replace('\n', ' ').replace('\r', ' ')
        append("#PLAYLIST:").append(einzeilig).append('\n')
        for (p in pfade) append(p).append('\n')
        for (f in fehlend) append(f.zeile()).append('\n')
    }

    /**
     * UTF-16 per BOM; sonst UTF-8. Lässt sich der Rest nicht als UTF-8 dekodieren,
     * gilt er als **windows-1252**.
     */
    fun dekodiere(bytes: ByteArray): String {
        // The two BOM bytes are skipped so the result does not start with U+FEFF; a UTF-8 BOM is
        // left in the string and only removed by lies.
        if (bytes.size >= 2) {
            val a = bytes[0].toInt() and 0xFF
            val b = bytes[1].toInt() and 0xFF
            if (a == 0xFF && b == 0xFE) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            if (a == 0xFE && b == 0xFF) return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        // REPORT makes malformed bytes throw instead of being replaced with U+FFFD, which is what
        // triggers the fallback. For example, a lone 0xE4 byte is invalid UTF-8 and decodes as "ä"
        // in windows-1252.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1252"))
        }
    }
}
