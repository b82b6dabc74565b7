/*
 * Reads the ID3v2.3 or v2.4 tag at the start of a stream and pulls Serato hot cues, BPM and beat
 * grid out of it, along with the track number. lies reads the 10-byte header and the tag body, and
 * ausTag walks the frames. ausTag undoes unsynchronisation and skips any extended header or
 * per-frame prefix bytes. It collects GEOB payloads by description and keeps the TRCK text. Each
 * payload is then split by geobAus and decoded by markers2, autotagsBpm or beatgrid. The object
 * keeps no state, so every call works only on the bytes it is given.
 */
package de.mireria.musik

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Base64
import java.util.zip.CRC32

/**
 * Reiner Byte-Parser für Serato-DJ-Tags (`ID3v2.3/2.4`) in MP3-Dateien.
 *
 * Liest ohne externe Bibliothek drei GEOB-Rahmen:
 * - **Serato Markers2** (Base64-kodierte Einträge, daraus die Hot-Cues)
 * - **Serato Autotags** (präzise BPM)
 * - **Serato BeatGrid** (Beat-Raster)
 *
 * Defensiv: zerbrochene Tags liefern null.
 */
object SeratoTags {

    /**
     * index is the byte at offset 1 of a CUE entry, and ms is its unsigned 32-bit position. farbe
     * packs three bytes as 0xRRGGBB.
     */
    data class Cue(val index: Int, val ms: Long, val farbe: Int, val name: String)

    /** Ein Beat-Raster-Punkt: Position (s), Beats bis zum nächsten, optional lokale BPM. */
    data class Rastermarke(val sekunden: Double, val beatsBisNaechste: Int?, val bpm: Double?)

    data class Daten(
        val cues: List<Cue>,
        val bpm: Double?,
        val raster: List<Rastermarke>,
        val titelNr: Int?,
        /**
         * CRC32 über die Rohdaten von `Serato Markers2`; ändern sich die Cues,
         * ändert sich der Wert.
         */
        val fingerabdruck: Long? = null,
    )

    /**
     * Big-endian 32-bit read. A first byte of 0x80 or more gives a negative Int, which the callers
     * reject as a length below zero.
     */
    private fun be32(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 24) or
        ((b[o + 1].toInt() and 0xFF) shl 16) or ((b[o + 2].toInt() and 0xFF) shl 8) or
        (b[o + 3].toInt() and 0xFF)

    /**
     * Each byte gives only its low 7 bits, for 28 bits in total. For example, bytes 00 00 02 01
     * give 2*128+1 = 257.
     */
    private fun synchsafe(b: ByteArray, o: Int) = ((b[o].toInt() and 0x7F) shl 21) or
        ((b[o + 1].toInt() and 0x7F) shl 14) or ((b[o + 2].toInt() and 0x7F) shl 7) or
        (b[o + 3].toInt() and 0x7F)

    /**
     * 8 shl 20 is 8,388,608 bytes, which caps the buffer allocated for the tag body.
     */
    private const val HOECHSTENS = 8 shl 20 // 8 MiB

    /** Liest den ID3v2-Tag am Anfang des Streams. */
    fun lies(ein: InputStream): Daten? {
        // The header layout is "ID3", major version at byte 3, flags at byte 5 and a synchsafe
        // size at bytes 6–9. The size does not count these 10 header bytes.
        val kopf = ByteArray(10)
        if (!liesVoll(ein, kopf)) return null
        if (kopf[0] != 'I'.code.toByte() || kopf[1] != 'D'.code.toByte() ||
            kopf[2] != '3'.code.toByte()
        ) return null
        val version = kopf[3].toInt() and 0xFF
        if (version !in 3..4) return null
        val groesse = synchsafe(kopf, 6)
        if (groesse <= 0 || groesse > HOECHSTENS) return null
        val tag = ByteArray(groesse)
        if (!liesVoll(ein, tag)) return null
        return ausTag(tag, version, kopf[5].toInt() and 0xFF)
    }

    internal fun ausTag(tagRoh: ByteArray, version: Int, flags: Int): Daten? {
        // Gesamt-Unsynchronisation (nur v3; v4 entsynchronisiert pro Rahmen)
        val tag = if (version == 3 && flags and 0x80 != 0) entsynchronisiere(tagRoh) else tagRoh
        var pos = 0
        // Erweiterter Header überspringen
        if (flags and 0x40 != 0 && tag.size >= 4) {
            // In v3 the extended-header size leaves out its own 4-byte field, so 4 is added. In v4
            // the size already includes that field.
            pos = when (version) {
                3 -> 4 + be32(tag, 0)
                else -> synchsafe(tag, 0)
            }
            if (pos < 0 || pos > tag.size) return null
        }
        val geob = HashMap<String, ByteArray>()
        var trck: String? = null
        // Each frame header is 10 bytes: a 4-byte id, a 4-byte size and two flag bytes. The walk
        // stops at padding, at a non-alphanumeric id or at a size that runs past the tag.
        while (pos + 10 <= tag.size) {
            if (tag[pos].toInt() == 0) break // Padding
            val id = String(tag, pos, 4, Charsets.ISO_8859_1)
            if (!id.all { it in 'A'..'Z' || it in '0'..'9' }) break
            val laenge = if (version == 4) synchsafe(tag, pos + 4) else be32(tag, pos + 4)
            val formatFlags = tag[pos + 9].toInt() and 0xFF
            val start = pos + 10
            if (laenge < 0 || laenge > tag.size - start) break
            var inhalt = tag.copyOfRange(start, start + laenge)
            // pos moves past the frame before the flag checks, so each continue below skips
            // exactly this frame.
            pos = start + laenge
            // v4: pro-Rahmen-Flags
            if (version == 4) {
                var vorn = 0
                if (formatFlags and 0x40 != 0) vorn++      // Gruppierung
                if (formatFlags and 0x01 != 0) vorn += 4   // Datenlänge-Indikator
                // The v4 bits 0x08 and 0x04 mark compression and encryption, and such frames are
                // skipped. For example, flags 0x03 strip 4 length-indicator bytes and then
                // unsynchronise the rest.
                if (formatFlags and 0x0C != 0 || vorn > inhalt.size) continue
                inhalt = inhalt.copyOfRange(vorn, inhalt.size)
                if (formatFlags and 0x02 != 0) inhalt = entsynchronisiere(inhalt)
            } else if (tag[start - 1].toInt() and 0xC0 != 0) continue // v3: komprimiert/verschlüsselt
            // With putIfAbsent, the first GEOB seen for a given description wins and later
            // duplicates are ignored.
            when (id) {
                "GEOB" -> geobAus(inhalt)?.let { (beschr, daten) -> geob.putIfAbsent(beschr, daten) }
                "TRCK" -> trck = textAus(inhalt)
            }
        }
        val cues = geob["Serato Markers2"]?.let { markers2(it) }.orEmpty()
        val bpm = geob["Serato Autotags"]?.let { autotagsBpm(it) }
        val raster = geob["Serato BeatGrid"]?.let { beatgrid(it) }.orEmpty()
        // A tag that has only a TRCK frame, or no Serato data that decodes, gives null.
        if (cues.isEmpty() && bpm == null && raster.isEmpty()) return null
        // For example, the TRCK text "3/12" gives titelNr 3, and a value that is not a number
        // gives null.
        return Daten(
            cues = cues.sortedBy { it.ms },
            bpm = bpm,
            raster = raster,
            titelNr = trck?.substringBefore('/')?.trim()?.toIntOrNull(),
            fingerabdruck = geob["Serato Markers2"]?.let { fingerabdruck(it) },
        )
    }

    /**
     * The checksum runs over the raw GEOB data, before Base64 decoding, so a change to any byte
     * changes the value.
     */
    fun fingerabdruck(daten: ByteArray): Long = CRC32().also { it.update(daten) }.value

    // --- GEOB ------------------------------------------------------------------

    /** GEOB-Rahmen → (beschreibung, daten). Felder sind je nach Kodierung null-getrennt. */
    internal fun geobAus(f: ByteArray): Pair<String, ByteArray>? {
        // The GEOB layout is an encoding byte, a Latin-1 MIME string ended by 0, a filename, a
        // description and then the binary data. Encodings 1 and 2 end their strings with two zero
        // bytes.
        if (f.isEmpty()) return null
        val kodierung = f[0].toInt()
        val breit = kodierung == 1 || kodierung == 2
        // MIME (Latin-1, immer 0-getrennt) — wird übersprungen
        val mimeEnde = indexOf0(f, 1, false) ?: return null
        val dateinameEnde = indexOf0(f, mimeEnde + 1, breit) ?: return null
        var i = dateinameEnde + if (breit) 2 else 1
        val beschrEnde = indexOf0(f, i, breit) ?: return null
        val beschreibung = when (kodierung) {
            1 -> String(f, i, beschrEnde - i, Charsets.UTF_16)
            2 -> String(f, i, beschrEnde - i, Charsets.UTF_16BE)
            3 -> String(f, i, beschrEnde - i, Charsets.UTF_8)
            else -> String(f, i, beschrEnde - i, Charsets.ISO_8859_1)
        }
        // When the description ends at the last bytes, coerceAtMost keeps the start within bounds
        // and the data comes out empty.
        val daten = f.copyOfRange(
            (beschrEnde + if (breit) 2 else 1).coerceAtMost(f.size), f.size,
        )
        return beschreibung to daten
    }

    private fun textAus(f: ByteArray): String? {
        if (f.isEmpty()) return null
        val cs = when (f[0].toInt()) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        // Skips the encoding byte and trims trailing NUL characters before trimming whitespace.
        return String(f, 1, f.size - 1, cs).trimEnd('\u0000').trim()
    }

    /**
     * In wide mode the search steps 2 bytes at a time from ab, so only aligned 00 00 pairs count.
     * The result is the index of the first byte of the pair.
     */
    private fun indexOf0(b: ByteArray, ab: Int, breit: Boolean): Int? {
        if (!breit) {
            for (i in ab until b.size) if (b[i].toInt() == 0) return i
            return null
        }
        var i = ab
        while (i + 1 < b.size) {
            if (b[i].toInt() == 0 && b[i + 1].toInt() == 0) return i
            i += 2
        }
        return null
    }

    // --- Serato-Rahmen ----------------------------------------------------------

    /** `Serato Markers2`: Base64-Inhalt dekodieren und die CUE-Einträge lesen. */
    internal fun markers2(roh: ByteArray): List<Cue> {
        // The payload starts with the two bytes 01 01, followed by Base64 text.
        if (roh.size < 3 || roh[0].toInt() != 1 || roh[1].toInt() != 1) return emptyList()
        // Base64-Text reicht bis zum ersten 0x00; nur A–Z a–z 0–9 + / werden übernommen
        val ende = (2 until roh.size).firstOrNull { roh[it].toInt() == 0 } ?: roh.size
        val sb = StringBuilder()
        for (k in 2 until ende) {
            val c = (roh[k].toInt() and 0xFF).toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/') sb.append(c)
        }
        // The text is padded to a multiple of 4 so the strict decoder accepts it. For example, 6
        // characters get "==" added, making 8.
        when (sb.length % 4) {
            1 -> sb.append("A==")
            2 -> sb.append("==")
            3 -> sb.append("=")
        }
        val d = runCatching { Base64.getDecoder().decode(sb.toString()) }.getOrNull()
            ?: return emptyList()
        // The decoded data repeats the 01 01 header and then holds entries. Each entry is a type
        // name ended by 0, a 4-byte big-endian length and a payload of that length.
        if (d.size < 2 || d[0].toInt() != 1 || d[1].toInt() != 1) return emptyList()
        val cues = ArrayList<Cue>()
        var p = 2
        while (p < d.size) {
            val typEnde = indexOf0(d, p, false) ?: break
            if (typEnde == p) break // zweites Null = Ende
            val typ = String(d, p, typEnde - p, Charsets.US_ASCII)
            if (typEnde + 5 > d.size) break
            val laenge = be32(d, typEnde + 1)
            val start = typEnde + 5
            if (laenge < 0 || laenge > d.size - start) break
            // A length of at least 13 ensures the colour bytes at offsets 7–9 are present. The
            // name starts at offset 12 and ends at a 0 byte or at the end of the entry.
            if (typ == "CUE" && laenge >= 13) {
                val idx = d[start + 1].toInt() and 0xFF
                // Masking with 0xFFFFFFFF reads the position as unsigned, so 0xFFFFFFFF becomes
                // 4294967295 ms rather than -1.
                val ms = be32(d, start + 2).toLong() and 0xFFFFFFFFL
                val farbe = ((d[start + 7].toInt() and 0xFF) shl 16) or
                    ((d[start + 8].toInt() and 0xFF) shl 8) or (d[start + 9].toInt() and 0xFF)
                val nameEnde = indexOf0(d, start + 12, false)?.coerceAtMost(start + laenge)
                    ?: (start + laenge)
                cues += Cue(idx, ms, farbe, String(d, start + 12, (nameEnde - start - 12).coerceAtLeast(0), Charsets.UTF_8))
            }
            // Entries of other types, and CUE entries shorter than 13 bytes, are skipped by using
            // their length.
            p = start + laenge
        }
        return cues
    }

    /** `Serato Autotags`: BPM als NUL-terminierter ASCII-String hinter den zwei Versions-Bytes. */
    internal fun autotagsBpm(roh: ByteArray): Double? {
        if (roh.size < 3 || roh[0].toInt() != 1 || roh[1].toInt() != 1) return null
        val ende = indexOf0(roh, 2, false) ?: roh.size
        val wert = String(roh, 2, ende - 2, Charsets.US_ASCII).trim().toDoubleOrNull()
        // Values outside 20 to 400 BPM are treated as missing.
        return wert?.takeIf { it in 20.0..400.0 }
    }

    /** `Serato BeatGrid`: Marker aus Position (Float) + Beats bis zum nächsten (Int); der letzte mit BPM (Float). */
    internal fun beatgrid(roh: ByteArray): List<Rastermarke> {
        // The header is 01 00, followed by a big-endian marker count at offset 2. Each marker then
        // takes 8 bytes, starting at offset 6.
        if (roh.size < 6 || roh[0].toInt() != 1 || roh[1].toInt() != 0) return emptyList()
        val n = be32(roh, 2)
        // The check is done in Long so a large count cannot overflow. For example, n = 2 needs 6 +
        // 16 = 22 bytes.
        if (n <= 0 || 6L + 8L * n > roh.size) return emptyList()
        // ByteBuffer reads big-endian by default, which matches be32.
        val b = ByteBuffer.wrap(roh)
        return (0 until n).map { i ->
            val o = 6 + 8 * i
            val sek = b.getFloat(o).toDouble()
            // The last marker stores a float BPM in its second field. Every other marker stores an
            // int beat count there.
            if (i == n - 1) Rastermarke(sek, null, b.getFloat(o + 4).toDouble())
            else Rastermarke(sek, b.getInt(o + 4), null)
        }
    }

    // --- Allgemeines ------------------------------------------------------------

    /** Entfernt Unsynchronisations-Stuffing: `FF 00` → `FF`. */
    internal fun entsynchronisiere(b: ByteArray): ByteArray {
        val aus = ByteArrayOutputStream(b.size)
        var i = 0
        while (i < b.size) {
            aus.write(b[i].toInt())
            // Only the single 00 after an FF is dropped. For example, FF 00 00 becomes FF 00.
            if (b[i].toInt() and 0xFF == 0xFF && i + 1 < b.size && b[i + 1].toInt() == 0) i++
            i++
        }
        return aus.toByteArray()
    }

    private fun liesVoll(ein: InputStream, ziel: ByteArray): Boolean {
        var n = 0
        while (n < ziel.size) {
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full. It returns false if the stream ends first.
            val r = ein.read(ziel, n, ziel.size - n)
            if (r < 0) return false
            n += r
        }
        return true
    }
}
