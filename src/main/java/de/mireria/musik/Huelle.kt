/*
 * Computes and caches loudness envelopes of a piece. berechne first looks for both cached files,
 * then decodes the MP3 with MediaCodec under a shared lock. While decoding, dekodiere sums squared
 * samples per coarse bucket and per fine time slot, and schreibe saves both arrays as
 * little-endian floats. gemerkt and fein read the files back and return null when a file is
 * missing or has the wrong size. aufraeumen trims the cache, and ausPcm reduces PCM that is
 * already decoded in the same way.
 */
package de.mireria.musik

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Lautstärkehülle eines Stücks aus dem dekodierten Signal: die mittlere Lautstärke (RMS) in
 * [ABSCHNITTE] gleich langen Abschnitten, dazu eine feine Hülle mit [FEIN_JE_S] Werten je Sekunde.
 * Beide werden einmal berechnet und im Cache gespeichert.
 */
object Huelle {
    /**
     * Number of coarse buckets, so a stored coarse envelope is exactly 800 bytes, which gemerkt
     * checks.
     */
    const val ABSCHNITTE = 200
    /** Auflösung der feinen Hülle: Werte pro Sekunde. */
    const val FEIN_JE_S = 40

    /** Lässt Berechnungen nacheinander statt gleichzeitig laufen. */
    private val sperre = Any()

    /**
     * The directory is created on every call, so callers can assume it exists; the result of
     * mkdirs is ignored.
     */
    private fun ordner(context: Context): File = File(context.cacheDir, "huellen").apply { mkdirs() }

    /**
     * Löscht den alten Ordner unter filesDir, übrig gebliebene `.part`-Dateien und – nach
     * Änderungsdatum, neueste zuerst – alle Hüllen jenseits von 50 MiB.
     */
    fun aufraeumen(context: Context) {
        File(context.filesDir, "huellen").deleteRecursively()
        val datenbank = ordner(context)
        // listFiles returns null when the directory cannot be listed, and then nothing is cleaned.
        val alle = datenbank.listFiles() ?: return
        alle.filter { it.name.endsWith(".part") }.forEach { it.delete() }
        var summe = 0L
        alle.filter { it.isFile && !it.name.endsWith(".part") }
            .sortedByDescending { it.lastModified() }
            .forEach {
                summe += it.length()
                // Sizes add up from newest to oldest, and the file that pushes the total past
                // 52,428,800 bytes is deleted along with every older one. With newest files of 30,
                // 15 and 10 MiB, the first two stay and the third goes.
                if (summe > 50L * 1024 * 1024) it.delete()
            }
    }

    /**
     * The key combines id, duration in ms and fp in hex. Changing any of them makes lookups miss
     * older files, which only aufraeumen removes.
     */
    private fun datei(context: Context, s: Stueck, fp: Long): File =
        File(ordner(context), "${s.id}_${s.dauerMs}_${java.lang.Long.toHexString(fp)}.f32")

    private fun feinDatei(context: Context, s: Stueck, fp: Long): File =
        File(ordner(context), "${s.id}_${s.dauerMs}_${java.lang.Long.toHexString(fp)}.fein2.f32")

    /** Feine Hülle: Lautstärke je 1/[FEIN_JE_S] Sekunde. Null, bis sie berechnet ist. */
    fun fein(context: Context, s: Stueck, fp: Long): FloatArray? {
        val f = feinDatei(context, s, fp)
        if (!f.isFile) return null
        // The file must be a non-empty multiple of 4 bytes, and the value count is its length
        // divided by 4. For example, 41,796 bytes give 10,449 values.
        if (f.length() < 4 || f.length() % 4 != 0L) return null
        val puffer = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray((f.length() / 4).toInt()) { puffer.float }
    }

    /** Die gespeicherte grobe Hülle mit [ABSCHNITTE] Werten, oder null. */
    fun gemerkt(context: Context, s: Stueck, fp: Long): FloatArray? {
        val f = datei(context, s, fp)
        if (!f.isFile || f.length() != ABSCHNITTE * 4L) return null
        val puffer = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(ABSCHNITTE) { puffer.float }
    }

    /**
     * Grobe Hülle eines Stücks. Liegen grobe und feine Hülle schon vor, wird die gespeicherte
     * geliefert; sonst werden beide berechnet und gespeichert.
     *
     * Wird [weiter] false, bricht die Dekodierung ab und es kommt `null`. Auch bei Fehlern
     * beim Dekodieren oder Speichern kommt `null`.
     */
    fun berechne(
        context: Context, s: Stueck, fp: Long,
        weiter: () -> Boolean = { true },
    ): FloatArray? {
        // The fast path runs without the lock and needs both files, because a coarse file alone
        // does not count as cached.
        gemerkt(context, s, fp)?.let { fein -> if (feinDatei(context, s, fp).isFile) return fein }
        // One lock covers all pieces, so decodes run one after another and a waiting caller for
        // the same piece finds the saved result.
        synchronized(sperre) {
            // Erneut prüfen: eine andere Berechnung kann sie inzwischen gespeichert haben.
            gemerkt(context, s, fp)?.let { fein ->
                if (feinDatei(context, s, fp).isFile) return fein
            }
            // This check runs before the costly decode, so a cancelled request never starts the
            // codec.
            if (!weiter()) return null
            // Exceptions from decoding become null, and a null from dekodiere falls through to the
            // final return null.
            runCatching { dekodiere(context, s.uri, weiter) }.getOrNull()?.let { (grob, fein) ->
                try {
                    // Coarse is written before fine, so a failed second write can leave a lone
                    // coarse file, which the fast path rejects.
                    schreibe(datei(context, s, fp), grob)
                    schreibe(feinDatei(context, s, fp), fein)
                } catch (e: IOException) {
                    return null
                }
                return grob
            }
        }
        return null
    }

    private fun schreibe(ziel: File, werte: FloatArray) {
        val puffer = ByteBuffer.allocate(werte.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        werte.forEach { puffer.putFloat(it) }
        // Erst in eine .part-Datei schreiben und dann umbenennen, damit keine halbe Hülle liegen bleibt.
        val teil = File(ziel.path + ".part")
        try {
            teil.writeBytes(puffer.array())
        } catch (e: IOException) {
            teil.delete()
            throw e
        }
        // renameTo reports failure by returning false, so the failure is turned into an
        // IOException for berechne to catch.
        if (!teil.renameTo(ziel)) {
            teil.delete()
            throw IOException("Huelle nicht gespeichert: ${ziel.name}")
        }
    }

    /** Verdichtet schon dekodiertes PCM (Frames [von] bis [bis]) zu einer Hülle mit [abschnitte] Werten. */
    fun ausPcm(pcm: ShortArray, kanaele: Int, von: Int, bis: Int, abschnitte: Int): FloatArray {
        // A reversed or empty range counts as zero frames and gives an all-zero array.
        val frames = (bis - von).coerceAtLeast(0)
        val summe = DoubleArray(abschnitte)
        val zahl = IntArray(abschnitte)
        if (frames == 0) return FloatArray(abschnitte)
        for (i in 0 until frames) {
            // The bucket index scales frame position by abschnitte / frames. With 1000 frames and
            // 200 buckets, frames 0 to 4 land in bucket 0 and frame 7 in bucket 1. The Long
            // product avoids Int overflow.
            val k = ((i.toLong() * abschnitte) / frames).toInt()
            var q = 0.0
            for (c in 0 until kanaele) {
                val j = (von + i) * kanaele + c
                // Samples past the array end are skipped, but the sum is still divided by kanaele,
                // so they count as silence.
                if (j in pcm.indices) {
                    val w = pcm[j] / 32768.0
                    q += w * w
                }
            }
            summe[k] += q / kanaele
            zahl[k]++
        }
        // Each bucket becomes the root of its mean square, and then the whole array is scaled to
        // its peak.
        return normiert(FloatArray(abschnitte) { k ->
            if (zahl[k] > 0) sqrt(summe[k] / zahl[k]).toFloat() else 0f
        })
    }

    /**
     * The array is changed in place and returned. Dividing by the peak turns [0.2, 0.5] into [0.4,
     * 1.0], and an all-zero or empty array stays unchanged.
     */
    private fun normiert(h: FloatArray): FloatArray {
        val m = h.maxOrNull() ?: 0f
        if (m > 0f) for (i in h.indices) h[i] /= m
        return h
    }

    /**
     * Dekodiert die MP3 Rahmen für Rahmen und liefert grobe und feine Hülle (RMS je Abschnitt,
     * auf das Maximum normiert). Null bei Abbruch oder wenn die Datei nicht lesbar ist.
     */
    private fun dekodiere(
        context: Context, uri: Uri, weiter: () -> Boolean,
    ): Pair<FloatArray, FloatArray>? {
        // This stream only supplies the frame information; the frame bytes are read later through
        // a separate file descriptor.
        val info = context.contentResolver.openInputStream(uri)?.use { Mp3Rahmen.lies(it) } ?: return null
        val n = info.rahmen
        if (n <= 0 || info.stellen.isEmpty()) return null
        val gesamt = n.toLong() * info.samplesJeRahmen
        val summe = DoubleArray(ABSCHNITTE)
        val zahl = LongArray(ABSCHNITTE)
        // The slot count is the duration in seconds times 40, rounded up, and at least 1. For
        // example, 10,000 frames of 1152 samples at 44,100 Hz give 11,520,000 sample frames and
        // 10,449 slots.
        val feinAnzahl = ((gesamt * FEIN_JE_S + info.abtastrate - 1) / info.abtastrate)
            .toInt().coerceAtLeast(1)
        val feinSumme = DoubleArray(feinAnzahl)
        val feinZahl = IntArray(feinAnzahl)

        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_MPEG, info.abtastrate, info.kanaele,
        )
        // A name from Vordekodierung takes precedence. Otherwise the platform picks a decoder for
        // this format, and if there is none the result is null.
        val name = Vordekodierung.mp3Dekoder() ?: MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .findDecoderForFormat(format) ?: return null
        val codec = MediaCodec.createByCodecName(name)
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            // The buffer is reused for every frame and replaced only when a frame is larger.
            var puffer = ByteBuffer.allocate(4096)
            context.contentResolver.openFileDescriptor(uri, "r")!!.use { fd ->
                FileInputStream(fd.fileDescriptor).channel.use { kanal ->
                    var eingabe = 0
                    var eingabeFertig = false
                    var kanaele = info.kanaele
                    var fertig = false
                    // Counts decoded sample frames across all output buffers and drives both
                    // bucket indexes.
                    var pos = 0L
                    val bufferInfo = MediaCodec.BufferInfo()
                    while (!fertig) {
                        // Returning here still runs the finally block, which stops and releases
                        // the codec.
                        if (!weiter()) return null
                        if (!eingabeFertig) {
                            // Input and output are polled in turn with a 10 ms timeout each, so
                            // neither side waits indefinitely.
                            val index = codec.dequeueInputBuffer(10_000)
                            if (index >= 0) {
                                val slot = codec.getInputBuffer(index)!!
                                if (eingabe < n) {
                                    val frame = info.laengen[eingabe]
                                    if (puffer.capacity() < frame) puffer = ByteBuffer.allocate(frame)
                                    puffer.clear()
                                    puffer.limit(frame)
                                    // read kann weniger liefern; bis zum Rahmenende oder Dateiende nachlesen.
                                    var gelesen = 0
                                    while (gelesen < frame) {
                                        // Reads at the frame offset plus the bytes already read. A
                                        // negative count means end of file, and the short frame is
                                        // queued as it is.
                                        val k = kanal.read(puffer, info.stellen[eingabe].toLong() + gelesen)
                                        if (k < 0) break
                                        gelesen += k
                                    }
                                    puffer.flip()
                                    slot.clear()
                                    slot.put(puffer)
                                    codec.queueInputBuffer(
                                        index, 0, gelesen,
                                        eingabe.toLong() * info.samplesJeRahmen * 1_000_000L / info.abtastrate,
                                        0,
                                    )
                                    eingabe++
                                } else {
                                    // Once all n frames are queued, one empty buffer carries the
                                    // end-of-stream flag and input stops.
                                    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    eingabeFertig = true
                                }
                            }
                        }
                        val index = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                        if (index >= 0) {
                            // The output is read as 16-bit little-endian PCM, limited to the range
                            // the decoder reported.
                            val slot = codec.getOutputBuffer(index)!!.order(ByteOrder.LITTLE_ENDIAN)
                            slot.position(bufferInfo.offset)
                            slot.limit(bufferInfo.offset + bufferInfo.size)
                            val shorts = slot.asShortBuffer()
                            // Each pass takes one interleaved sample frame, and a remainder
                            // shorter than a frame is dropped.
                            while (shorts.remaining() >= kanaele) {
                                var q = 0.0
                                repeat(kanaele) { val w = shorts.get() / 32768.0; q += w * w }
                                // The bucket comes from the frame's share of the expected total;
                                // frame 57,600 of 11,520,000 lands in bucket 1. Clamping covers a
                                // decoder that yields more frames than expected.
                                val stelle = (pos * ABSCHNITTE / gesamt).toInt().coerceIn(0, ABSCHNITTE - 1)
                                summe[stelle] += q / kanaele
                                zahl[stelle]++
                                // Feine Hülle: Abschnitt aus der Zeit des Frames, nicht aus dem Anteil am Ganzen.
                                val fein = (pos * FEIN_JE_S / info.abtastrate).toInt()
                                feinSumme[fein.coerceIn(0, feinAnzahl - 1)] += q / kanaele
                                feinZahl[fein.coerceIn(0, feinAnzahl - 1)]++
                                pos++
                            }
                            codec.releaseOutputBuffer(index, false)
                            // The loop ends only on the output end-of-stream flag, after that
                            // buffer's samples have been counted.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) fertig = true
                        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // At least one channel keeps the per-frame loop and the division by
                            // kanaele meaningful.
                            kanaele = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                .coerceAtLeast(1)
                        }
                    }

                    val grob = normiert(FloatArray(ABSCHNITTE) { k ->
                        if (zahl[k] > 0) sqrt(summe[k] / zahl[k]).toFloat() else 0f
                    })
                    val fein = normiert(FloatArray(feinAnzahl) { k ->
                        if (feinZahl[k] > 0) sqrt(feinSumme[k] / feinZahl[k]).toFloat() else 0f
                    })
                    return grob to fein
                }
            }
        } finally {
            // stop may throw, for instance when configure failed before start, so its exception is
            // ignored and release always runs.
            runCatching { codec.stop() }
            codec.release()
        }
    }
}
