/*
 * Computes a loudness curve for an audio track at 40 bins per second and caches it as
 * little-endian floats. neu sizes a Welle from the longest known duration and fills it with -1.
 * fuelle decodes the first audio track with MediaExtractor and MediaCodec and writes RMS values
 * into w.werte, raising w.stand after each output buffer. When a read completes, it silences
 * unread bins, sets fertig and stores the values through merke, which gemerkt reads back. The work
 * is meant to run on the single low-priority daemon thread faden.
 */
package de.mireria.musik

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Liest die Wellenform eines Stücks aus – 40 Werte je Sekunde – und
 * merkt sie sich im Cache.
 */
object Wellenleser {

    /** Längste Dauer, für die noch eine Welle angelegt wird. */
    private const val HOECHSTENS_MS = 2 * 60 * 60 * 1000L

    /** Eigener Faden mit niedrigster Priorität für das Lesen. */
    val faden: CoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "Welle").apply {
            priority = Thread.MIN_PRIORITY
            // A daemon thread does not keep the process alive at exit.
            isDaemon = true
        }
    }.asCoroutineDispatcher()

    private fun datei(context: Context, s: Stueck): File {
        val ordner = File(context.cacheDir, "huellen").apply { mkdirs() }
        // The path hash is printed as unsigned hex, so a hash of -1 becomes "ffffffff". A changed
        // id, duration or path gives a different file name.
        val fuss = s.pfad.hashCode().toUInt().toString(16)
        return File(ordner, "a_${s.id}_${s.dauerMs}_$fuss.f32")
    }

    /** Liest eine im Cache gemerkte Welle, falls es eine gibt. */
    @Throws(IOException::class)
    fun gemerkt(context: Context, s: Stueck): Welle? {
        val datei = datei(context, s)
        // Missing files, files shorter than one float, or lengths that are not a multiple of 4
        // give null.
        return if (!datei.isFile || datei.length() < 4 || datei.length() % 4 != 0L) {
            null
        } else {
            val bytes = ByteBuffer.wrap(datei.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            // Each value is 4 bytes, so a 400-byte file gives 100 values, which is 2.5 seconds.
            val n = (datei.length() / 4).toInt()
            val werte = FloatArray(n) { bytes.float }
            Welle(werte, 0.0).apply { hoechster = werte.maxOrNull() ?: 0f; fertig = true }
        }
    }

    /**
     * Legt eine leere Welle an (-1 = noch nicht gelesen). Liefert null,
     * wenn die Dauer unbekannt oder zu lang ist.
     */
    fun neu(context: Context, s: Stueck): Welle? {
        var dauer = s.dauerMs
        // Any failure while probing the file is swallowed, and s.dauerMs is used instead.
        try {
            // Die Dauer der Datei kann länger sein als die gemeldete.
            val ext = android.media.MediaExtractor()
            try {
                ext.setDataSource(context, s.uri, null)
                (0 until ext.trackCount).firstNotNullOfOrNull { i ->
                    val f = ext.getTrackFormat(i)
                    // KEY_DURATION is in microseconds and is divided down to milliseconds.
                    // Math.max keeps the longer of the two durations.
                    if (f.getString(android.media.MediaFormat.KEY_MIME)?.startsWith("audio/") == true &&
                        f.containsKey(android.media.MediaFormat.KEY_DURATION)
                    ) f.getLong(android.media.MediaFormat.KEY_DURATION) / 1000 else null
                }?.let { dauer = Math.max(dauer, it) }
            } finally {
                ext.release()
            }
        } catch (e: Throwable) {
        }
        // Null for unknown durations (zero or less) and for anything over two hours (7,200,000
        // ms).
        if (dauer <= 0 || dauer > HOECHSTENS_MS) return null
        // One extra second of bins is added. For example, 3000 ms gives ceil(4000 * 40 / 1000) =
        // 160 bins, where 120 would cover the audio.
        val n = kotlin.math.ceil((1_000 + dauer) * 40 / 1_000.0).toInt()
        val werte = FloatArray(n) { -1f }
        return Welle(werte, 0.0)
    }

    /**
     * Liest die Werte, bis der Balken voll ist oder [weiter] false
     * liefert, und merkt sie sich danach im Cache.
     */
    @Throws(IOException::class)
    fun fuelle(context: Context, s: Stueck, w: Welle, abMs: Long, weiter: () -> Boolean) {
        val ex = android.media.MediaExtractor()
        try {
            ex.setDataSource(context, s.uri, null)
            // Without an audio track, it returns early, and w stays unfilled and not fertig.
            val spur = (0 until ex.trackCount).firstOrNull { i ->
                ex.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return
            ex.selectTrack(spur)
            val fmt = ex.getTrackFormat(spur)
            val mime = fmt.getString(android.media.MediaFormat.KEY_MIME)!!
            val dec = android.media.MediaCodec.createDecoderByType(mime)
            val info = android.media.MediaCodec.BufferInfo()
            // For each bin, summe holds the sum of per-frame mean squares and zahl the number of
            // frames.
            var summe = DoubleArray(w.werte.size)
            var zahl = IntArray(w.werte.size)
            // These start from the container format and are replaced when the decoder reports its
            // output format. A channel count of at least 1 keeps the divisions below from dividing
            // by zero.
            var sr = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
            var ch = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            var gleitkomma = false

            // Verteilt die Samples eines Ausgabepuffers auf die Fächer der
            // Welle (Effektivwert je Fach).
            fun nimm(puffer: java.nio.ByteBuffer, ptsUs: Long) {
                val b = puffer.order(java.nio.ByteOrder.LITTLE_ENDIAN)
                val je = if (gleitkomma) 4 else 2
                // Whole frames in the buffer. For example, 4096 bytes of 16-bit stereo give 1024
                // frames.
                val erste = b.remaining() / (ch * je)
                val start = 40 * ptsUs / 1_000_000.0
                var erster = Int.MAX_VALUE
                var letzter = -1
                for (i in 0 until erste) {
                    var q = 0.0
                    repeat(ch) {
                        val wert = if (gleitkomma) b.float.toDouble() else b.short / 32768.0
                        q += wert * wert
                    }
                    // Bin index from the buffer time plus the frame offset. At 44100 Hz and ptsUs
                    // = 1,000,000, frame 1103 lands in bin 41. Frames outside the array are
                    // dropped.
                    val ziel = (40.0 * i / sr + start).toInt()
                    if (ziel in summe.indices) {
                        // Averaging over the channels makes each frame count once, whatever the
                        // channel count.
                        summe[ziel] += q / ch
                        zahl[ziel]++
                        if (ziel < erster) erster = ziel
                        if (ziel > letzter) letzter = ziel
                    }
                }
                // Nur die Fächer veröffentlichen, die dieser Puffer berührt hat.
                for (i in erster..letzter) {
                    // If nothing landed in range, erster..letzter runs from Int.MAX_VALUE to -1
                    // and is empty.
                    if (zahl[i] == 0) continue
                    // Because summe keeps growing across buffers, a bin split between two buffers
                    // is published again with the combined value.
                    val x = Math.sqrt(summe[i] / zahl[i]).toFloat()
                    w.werte[i] = x
                    if (x > w.hoechster) w.hoechster = x
                }
                // Raised once per output buffer, even if no bin changed.
                w.stand++
            }

            // Eine Fahrt über die Spur, von [vonUs] bis [bisUs].
            fun lauf(vonUs: Long, bisUs: Long) {
                // Seeking goes to the previous sync sample, so decoding may start somewhat before
                // vonUs. The flush drops buffers left over from an earlier pass.
                ex.seekTo(vonUs, android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                dec.flush()
                var eingabeZuEnde = false
                var fertig = false
                // weiter is polled on every round, and both dequeue calls wait at most 10 ms, so
                // an abort is noticed quickly.
                while (!fertig && weiter()) {
                    if (!eingabeZuEnde) {
                        val eingang = dec.dequeueInputBuffer(10_000)
                        if (eingang >= 0) {
                            val puffer = dec.getInputBuffer(eingang)!!
                            val groesse = ex.readSampleData(puffer, 0)
                            val zeit = ex.sampleTime
                            // End of stream is sent either when the extractor runs out or once a
                            // sample lies past bisUs. Output is still drained until the decoder
                            // returns the EOS flag.
                            if (groesse < 0 || zeit > bisUs) {
                                dec.queueInputBuffer(
                                    eingang, 0, 0, 0,
                                    android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                )
                                eingabeZuEnde = true
                            } else {
                                dec.queueInputBuffer(eingang, 0, groesse, zeit, 0)
                                ex.advance()
                            }
                        }
                    }
                    when (val ab = dec.dequeueOutputBuffer(info, 10_000)) {
                        android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = dec.outputFormat
                            sr = f.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                            ch = f.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
                                .coerceAtLeast(1)
                            gleitkomma = f.containsKey(
                                android.media.MediaFormat.KEY_PCM_ENCODING
                            ) && f.getInteger(android.media.MediaFormat.KEY_PCM_ENCODING) ==
                                android.media.AudioFormat.ENCODING_PCM_FLOAT
                        }

                        else -> if (ab >= 0) {
                            // Empty buffers, such as a bare EOS buffer, are skipped but still
                            // released.
                            if (info.size > 0) {
                                val puffer = dec.getOutputBuffer(ab)!!
                                // Only the valid region of the buffer is given to nimm.
                                puffer.position(info.offset)
                                puffer.limit(info.offset + info.size)
                                nimm(puffer, info.presentationTimeUs)
                            }
                            dec.releaseOutputBuffer(ab, false)
                            // info keeps its flags after the release, so the check is still valid.
                            if (info.flags and
                                android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                            ) fertig = true
                        }
                    }
                }
            }

            try {
                dec.configure(fmt, null, null, 0)
                dec.start()
                val abUs = abMs * 1000L
                // The first pass starts two seconds before abMs, clamped at 0. With abMs = 30000
                // it starts at 28,000,000 µs. With abMs = 1500 it starts at 0, and the second pass
                // is skipped.
                val vorneUs = (abUs - 2_000_000L).coerceAtLeast(0L)
                // Zuerst ab kurz vor der gewünschten Stelle bis zum Ende lesen.
                lauf(vorneUs, Long.MAX_VALUE)
                // Danach den Anfang.
                if (vorneUs > 0 && weiter()) {
                    // Fresh accumulators stop bins that both passes cover from mixing frames from
                    // both passes.
                    summe = DoubleArray(w.werte.size)
                    zahl = IntArray(w.werte.size)
                    if (mime == android.media.MediaFormat.MIMETYPE_AUDIO_MPEG) {
                        // Bei MP3 wird das ganze Stück neu gelesen und der
                        // Höchstwert neu bestimmt.
                        w.hoechster = 0f
                        lauf(0L, Long.MAX_VALUE)
                    } else {
                        // Sonst nur bis kurz hinter die Stelle, ab der die
                        // erste Fahrt gelesen hat.
                        lauf(0L, vorneUs + 500_000)
                    }
                }
                // An aborted read leaves fertig false and writes no cache, and bins that were
                // never read stay -1.
                if (!weiter()) return
                // Nicht gelesene Fächer (-1) werden still.
                for (i in w.werte.indices) if (w.werte[i] < 0f) w.werte[i] = 0f
                // fertig is set before stand is raised, so observers of the new stand see the
                // final state.
                w.fertig = true
                w.stand++
                try { merke(context, s, w.werte) } catch (e: Throwable) {}
            } finally {
                // stop can throw, for example if configure or start failed. It is ignored so that
                // release still runs.
                try { dec.stop() } catch (e: Throwable) {}
                dec.release()
            }
        } finally {
            // The extractor is released on every path, including the early return when there is no
            // audio track.
            ex.release()
        }
    }

    /** Schreibt die Werte über eine ".part"-Datei in den Cache. */
    private fun merke(context: Context, s: Stueck, werte: FloatArray) {
        // Four little-endian bytes per value, the layout gemerkt expects.
        val bytes = ByteBuffer.allocate(werte.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (x in werte) bytes.putFloat(x)
        val datei = datei(context, s)
        // Writing to ".part" first and renaming means the final name is only replaced once the
        // write has succeeded.
        val zw = File(datei.path + ".part")
        try {
            zw.writeBytes(bytes.array())
        } catch (e: java.io.IOException) {
            zw.delete(); return
        }
        // If the rename fails, the temporary file is deleted and nothing is cached.
        if (!zw.renameTo(datei)) zw.delete()
    }
}
