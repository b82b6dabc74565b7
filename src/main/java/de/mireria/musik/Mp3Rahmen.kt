/*
 * Parses MPEG audio Layer III frame headers from raw bytes without decoding any audio. The
 * four-byte `kopf` decodes a single header. `aus` skips leading ID3v2 tags, finds the first header
 * that is directly followed by another, and reads optional Xing/Info and LAME gapless fields from
 * that frame. It then walks the following frames back to back to build the parallel position and
 * length tables. `lies` loads a whole stream into `aus`, while the stream `kopf` reads at most 16K
 * after the tag and drops the tables. The object keeps no state between calls.
 */
package de.mireria.musik

import java.io.InputStream

/**
 * Mp3Rahmen — Frame-Header-Reader: Samplerate, Bitrate, Kanäle,
 * Frame-Tabelle (Positionen + Längen), LAME/Xing-Gapless-Daten.
 * Kein Dekodieren — nur Buchhaltung über den Frame-Aufbau.
 */
object Mp3Rahmen {

    /** Kopf eines Datenrahmens — alles was das Gerüst braucht. */
    data class Kopf(
        val mpeg1: Boolean,
        val abtastrate: Int,
        val bitrateKbit: Int,
        val kanaele: Int,
        /** Rahmenlänge in Bytes (inkl. Kopf und Padding-Byte). */
        val laenge: Int,
        val samplesJeRahmen: Int,
        /** Seiteninfo-Länge — wo die Xing-Kennung sitzt. */
        val seitenInfo: Int,
    )

    /**
     * Baut einen Kopf aus vier Header-Bytes. null für alles, was
     * kein Layer-III-Datenrahmen ist.
     */
    fun kopf(b0: Int, b1: Int, b2: Int, b3: Int): Kopf? {
        /**
         * Sync check: the first byte must be 0xFF and the top three bits of the second byte must
         * be set; version value 1 is reserved and rejected.
         */
        if (b0 != 0xFF || (b1 and 0xE0) != 0xE0) return null
        val version = (b1 shr 3) and 3   // 3 mpeg1, 2 mpeg2, 0 mpeg2.5
        if (version == 1) return null
        /**
         * Layer bits equal to 1 mean Layer III.
         */
        if (((b1 shr 1) and 3) != 1) return null // Layer III, sonst nicht MP3
        val bitIdx = (b2 shr 4) and 0xF
        val rateIdx = (b2 shr 2) and 3
        /**
         * Bitrate index 0 (free format) and 15, and sample-rate index 3, are rejected, so the zero
         * table entries are never used.
         */
        if (bitIdx == 0 || bitIdx == 0xF || rateIdx == 3) return null
        val mpeg1 = version == 3
        /**
         * MPEG-2 halves the MPEG-1 rate and MPEG-2.5 quarters it, e.g. rateIdx 0 with version 0
         * gives 44100 / 4 = 11025.
         */
        val rate = RATEN_M1[rateIdx] / (if (mpeg1) 1 else if (version == 2) 2 else 4)
        val bitrate = if (mpeg1) BITRATEN_M1[bitIdx] else BITRATEN_M2[bitIdx]
        val polster = (b2 shr 1) and 1
        val mono = ((b3 shr 6) and 3) == 3
        val samples = if (mpeg1) 1152 else 576
        /**
         * Integer arithmetic truncates. For MPEG-1 at 128 kbit and 44100 Hz: 1152 / 8 = 144, then
         * 144 * 128 * 1000 / 44100 = 417, or 418 with the padding bit.
         */
        val laenge = samples / 8 * bitrate * 1000 / rate + polster
        /**
         * Channel mode 3 is mono. Side-info bytes are 17 or 32 for MPEG-1 and 9 or 17 otherwise.
         */
        val seite = if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        return Kopf(mpeg1, rate, bitrate, if (mono) 1 else 2, laenge, samples, seite)
    }

    /**
     * Alles, was wir über eine Datei wissen wollen. [stellen] und
     * [laengen] sind parallele Frame-Tabellen.
     */
    data class Info(
        val abtastrate: Int,
        val kanaele: Int,
        val samplesJeRahmen: Int,
        /** "Info" oder "Xing", sonst null. */
        val art: String?,
        /** Rahmenanzahl laut Xing/Info-Header. */
        val rahmenLautKopf: Int?,
        val encoderDelay: Int?,
        val encoderPadding: Int?,
        /** Byte-Positionen der Datenrahmen, aufsteigend. Leer, wenn
         *  nur der Anfang gelesen wurde (dann nur [rahmenLautKopf]). */
        val stellen: IntArray,
        val laengen: IntArray,
    ) {
        /** Anzahl Rahmen: gezählte Tabelle - oder die des Kopfes. */
        val rahmen: Int get() = if (stellen.isNotEmpty()) stellen.size else (rahmenLautKopf ?: 0)

        /** Konstante Bitrate: Info-Header, oder ohne Header höchstens
         *  zwei verschiedene Rahmenlängen (mit/ohne Padding). */
        val cbr: Boolean
            get() = art == "Info" || (art == null && laengen.isNotEmpty() && laengen.distinct().size <= 2)

        /** Frame-Tabelle vorhanden. */
        val vollstaendig: Boolean get() = stellen.isNotEmpty()
    }

    /** Liest die ganze Datei und erkennt die Frames. null, wenn
     *  keine zwei Rahmen in Folge gefunden werden. */
    fun lies(ein: InputStream): Info? {
        // The whole stream is held in memory.
        val daten = ein.readBytes()
        return aus(daten)
    }

    /**
     * Nur Kopf + Tabellen-Anfang lesen: ein ID3v2-Tag wird
     * übersprungen, danach höchstens 16K Ton ausgewertet. Das
     * Ergebnis trägt keine Frame-Tabelle.
     */
    fun kopf(ein: InputStream): Info? {
        // ID3v2-Kopf lesen, damit das Tag übersprungen werden kann
        // und die 16K beim Ton beginnen.
        val kopf = ByteArray(10)
        // `read` may deliver fewer bytes than asked, so the loop repeats; end of stream before 10
        // bytes gives null.
        var n = 0
        while (n < 10) {
            val r = ein.read(kopf, n, 10 - n)
            if (r < 0) return null
            n += r
        }
        // Synchsafe size uses 7 bits per byte, e.g. size bytes 00 00 02 01 give 2 shl 7 or 1 =
        // 257.
        val id3 = kopf[0] == 'I'.code.toByte() && kopf[1] == 'D'.code.toByte()
            && kopf[2] == '3'.code.toByte()
        val tag = if (id3)
            ((kopf[6].toInt() and 0x7F) shl 21) or ((kopf[7].toInt() and 0x7F) shl 14) or
                ((kopf[8].toInt() and 0x7F) shl 7) or (kopf[9].toInt() and 0x7F) else 0
        var rest = tag.toLong()
        // `skip` may skip less than asked, so it loops; a result of 0 or less ends the loop.
        while (rest > 0) { val s = ein.skip(rest); if (s <= 0) break; rest -= s }
        val ton = ByteArray(16 * 1024)
        // Ohne ID3-Tag sind die zehn gelesenen Bytes schon Ton.
        n = if (id3) 0 else { kopf.copyInto(ton); 10 }
        while (n < ton.size) {
            // Stops at end of stream, so `n` can be below 16K.
            val r = ein.read(ton, n, ton.size - n); if (r < 0) break; n += r
        }
        // `copyOf(n)` drops the unfilled tail. With empty tables, `rahmen` falls back to
        // `rahmenLautKopf` and `vollstaendig` is false.
        return aus(ton.copyOf(n))?.copy(stellen = IntArray(0), laengen = IntArray(0))
    }

    /** Workhorse über bereits geladene Bytes — gemeinsam mit dem
     *  Abbruch-Lesen nutzen, nicht direkt rufen. */
    internal fun aus(d: ByteArray): Info? {
        var p = 0
        // ID3v2 überspringen (Synchsafe-Größenfeld, Flag 0x10 =
        // Fußzeile +10).
        while (p + 10 <= d.size && d[p] == 'I'.code.toByte() && d[p + 1] == 'D'.code.toByte()
            && d[p + 2] == '3'.code.toByte()) {
            // The loop handles several tags in a row.
            val g = ((d[p + 6].toInt() and 0x7F) shl 21) or ((d[p + 7].toInt() and 0x7F) shl 14) or
                ((d[p + 8].toInt() and 0x7F) shl 7) or (d[p + 9].toInt() and 0x7F)
            val fuss = if (d[p + 5].toInt() and 0x10 != 0) 10 else 0
            p += 10 + g + fuss
        }
        // Erster Kopf, auf den direkt ein zweiter folgt, markiert
        // den Anfang der Rahmen.
        var erster: Kopf? = null
        // The scan moves one byte at a time. Requiring a second valid header exactly `laenge`
        // bytes later rejects chance 0xFF sync bytes in junk data.
        while (p + 4 <= d.size) {
            val k = kopfBei(d, p)
            if (k != null && p + 4 + k.laenge <= d.size &&
                kopfBei(d, p + k.laenge) != null) { erster = k; break }
            p++
        }
        val k0 = erster ?: return null

        // Xing/Info-Header im ersten Rahmen (nach den
        // Seiteninfo-Bytes). Wird er gefunden, zählt dieser Rahmen
        // nicht zur Tabelle.
        var art: String? = null; var rahmenLautKopf: Int? = null
        var delay: Int? = null; var padding: Int? = null
        // The tag sits after the 4-byte header and the side info, e.g. p + 36 for MPEG-1 stereo.
        val x = p + 4 + k0.seitenInfo
        if (x + 8 <= d.size) {
            val kennung = String(d, x, 4, Charsets.ISO_8859_1)
            if (kennung == "Info" || kennung == "Xing") {
                art = kennung
                // Flag bits mark optional fields that appear in order: frame count, byte count, a
                // 100-byte TOC and quality. `q` is advanced past each field that is present.
                val flags = be32(d, x + 4)
                var q = x + 8
                if (flags and 1 != 0) { rahmenLautKopf = be32(d, q); q += 4 }
                if (flags and 2 != 0) q += 4 // Bytes
                if (flags and 4 != 0) q += 100 // Toc
                if (flags and 8 != 0) q += 4 // Qualität
                // LAME-Block: Delay und Padding als zwei 12-Bit-Werte
                // in den Bytes 21-23 nach der Kennung.
                if (q + 24 <= d.size) {
                    val lame = String(d, q, 4, Charsets.ISO_8859_1)
                    if (lame == "LAME" || lame == "Lavc" || lame == "Lavf") {
                        val b0 = d[q + 21].toInt() and 0xFF
                        val b1 = d[q + 22].toInt() and 0xFF
                        val b2 = d[q + 23].toInt() and 0xFF
                        // Bytes 0x24 0x02 0x40 give delay 0x240 = 576 and padding (2 shl 8) or
                        // 0x40 = 576.
                        delay = (b0 shl 4) or (b1 shr 4)
                        padding = ((b1 and 0xF) shl 8) or b2
                    }
                }
                // The Xing/Info frame carries no audio, so the table starts after it; without such
                // a tag the first frame stays in the table.
                p += k0.laenge
            }
        }

        // Tabelle bauen — endet am ersten Rahmen, der fehlt, eine
        // andere Abtastrate hat oder über das Ende hinausreicht.
        val stellen = ArrayList<Int>(12000)
        val laengen = ArrayList<Int>(12000)
        while (p + 4 <= d.size) {
            val k = kopfBei(d, p)
            // Bitrate may change between frames (VBR), but a different sample rate ends the table.
            if (k == null || k.abtastrate != k0.abtastrate) break
            if (p + k.laenge > d.size) break
            stellen.add(p); laengen.add(k.laenge)
            p += k.laenge
        }
        // This can happen when the frame right after a skipped Xing frame runs past the end of the
        // data.
        if (stellen.isEmpty()) return null
        return Info(
            k0.abtastrate, k0.kanaele, k0.samplesJeRahmen, art,
            rahmenLautKopf, delay, padding,
            stellen.toIntArray(), laengen.toIntArray(),
        )
    }

    /**
     * `and 0xFF` turns signed bytes into 0..255 before decoding.
     */
    private fun kopfBei(d: ByteArray, p: Int): Kopf? {
        if (p + 4 > d.size) return null
        return kopf(
            d[p].toInt() and 0xFF, d[p + 1].toInt() and 0xFF,
            d[p + 2].toInt() and 0xFF, d[p + 3].toInt() and 0xFF,
        )
    }

    /**
     * Big-endian 32-bit read; a set top bit yields a negative Int.
     */
    private fun be32(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    // Raten- und Bitraten-Tabellen der MPEG-Audio-Spezifikation.
    private val BITRATEN_M1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
    private val BITRATEN_M2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)
    /**
     * MPEG-1 rates by index; `kopf` divides them for the other versions.
     */
    private val RATEN_M1 = intArrayOf(44100, 48000, 32000)
}
