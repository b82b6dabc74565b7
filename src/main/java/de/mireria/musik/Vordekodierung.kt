/*
 * Decodes a contiguous range of MP3 frames from a content URI into 16-bit PCM by driving a
 * MediaCodec synchronously. The caller's Mp3Rahmen.Info supplies each frame's byte offset and
 * length. Each frame is read from the file and queued as one input buffer, stamped with a time
 * derived from its index. Output buffers are appended to a byte stream until the codec returns the
 * end-of-stream flag, then the bytes are reread as little-endian shorts. mp3Dekoder yields a
 * decoder name that can be passed to dekodiere.
 */
package de.mireria.musik

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

/**
 * Dekodiert einzelne MP3-Rahmen einer Datei direkt über [MediaCodec] zu 16-Bit-PCM.
 */
object Vordekodierung {

    /**
     * Yields null if the Media3 query throws or lists no decoder; the two false arguments ask for
     * non-secure, non-tunneling decoders.
     */
    fun mp3Dekoder(): String? = runCatching {
        MediaCodecUtil.getDecoderInfos(MediaFormat.MIMETYPE_AUDIO_MPEG, false, false)
            .firstOrNull()?.name
    }.getOrNull()

    /**
     * Dekodiert die MP3-Rahmen [kVon]..[kBis] (auf die vorhandenen Rahmen begrenzt)
     * mit dem gewählten Dekoder (`null` = Systemstandard). Liefert [weiter] `false`,
     * wird mit einer [CancellationException] abgebrochen.
     */
    fun dekodiere(
        context: Context,
        uri: Uri,
        info: Mp3Rahmen.Info,
        kVon: Int,
        kBis: Int,
        dekoderName: String?,
        weiter: () -> Boolean = { true },
    ): Ergebnis {
        // info.rahmen must be at least 1, otherwise coerceIn throws. With 100 frames, kVon -5
        // becomes 0 and kBis 500 becomes 99; a kBis below von becomes von, so at least one frame
        // is decoded.
        val von = kVon.coerceIn(0, info.rahmen - 1)
        val bis = kBis.coerceIn(von, info.rahmen - 1)
        val eingabe = MediaFormat.createAudioFormat(
            "audio/mpeg", info.abtastrate, info.kanaele,
        )
        // An explicit name wins; otherwise the platform's match for the format is used, with a
        // fixed name as the last fallback.
        val name = dekoderName
            ?: (MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(eingabe)
                ?: "c2.android.mp3.decoder")
        // Created before the try block, so a failure here leaves no codec to release.
        val codec = MediaCodec.createByCodecName(name)
        val aus = ByteArrayOutputStream()
        var ausgabe = "?"
        try {
            codec.configure(eingabe, null, null, 0)
            codec.start()
            context.contentResolver.openFileDescriptor(uri, "r")!!.use { fd ->
                FileInputStream(fd.fileDescriptor).channel.use { kanal ->
                    var eingang = von
                    var eof = false
                    var fertig = false
                    val info2 = MediaCodec.BufferInfo()
                    while (!fertig) {
                        // Checked once per loop pass; the exception still passes through finally,
                        // which releases the codec.
                        if (!weiter()) throw CancellationException("abgebrochen")
                        if (!eof) {
                            // Waits up to 10 ms for a free buffer; a negative index skips feeding
                            // for this pass and output is still drained.
                            val ix = codec.dequeueInputBuffer(10_000)
                            if (ix >= 0) {
                                val ib = codec.getInputBuffer(ix)!!
                                if (eingang <= bis) {
                                    ib.clear()
                                    val laenge = info.laengen[eingang]
                                    val puffer = ByteBuffer.allocate(laenge)
                                    var gelesen = 0
                                    while (gelesen < laenge) {
                                        // Positional reads leave the channel position alone; at
                                        // end of file the loop stops early and only the bytes
                                        // actually read are queued.
                                        val n = kanal.read(puffer, info.stellen[eingang].toLong() + gelesen)
                                        if (n < 0) break
                                        gelesen += n
                                    }
                                    puffer.flip()
                                    ib.put(puffer)
                                    // Multiplying before dividing keeps precision in Long
                                    // arithmetic: frame 10 at 1152 samples and 44100 Hz gives
                                    // 11520000000 / 44100 = 261224 µs.
                                    val zeitUs = eingang.toLong() * info.samplesJeRahmen *
                                        1_000_000L / info.abtastrate
                                    codec.queueInputBuffer(ix, 0, gelesen, zeitUs, 0)
                                    eingang++
                                } else {
                                    // After the last frame an empty buffer carries the
                                    // end-of-stream flag, and eof stops further input while output
                                    // keeps draining.
                                    codec.queueInputBuffer(
                                        ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    eof = true
                                }
                            }
                        }
                        val ox = codec.dequeueOutputBuffer(info2, 10_000)
                        when {
                            ox >= 0 -> {
                                val ob = codec.getOutputBuffer(ox)!!
                                // Restricts the read to the valid region the codec reported, so no
                                // stale bytes are copied.
                                ob.position(info2.offset)
                                ob.limit(info2.offset + info2.size)
                                val bytes = ByteArray(info2.size)
                                ob.get(bytes)
                                aus.write(bytes)
                                codec.releaseOutputBuffer(ox, false)
                                // The flagged buffer's own bytes are written before the loop ends.
                                if (info2.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                    fertig = true
                                }
                            }
                            // Stays "?" unless the codec reports a format change; other negative
                            // codes are ignored and the loop retries.
                            ox == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                                ausgabe = codec.outputFormat.toString()
                        }
                    }
                }
            }
        } finally {
            // stop can throw if the codec never started, for example after configure failed, so it
            // is wrapped to let release still run.
            runCatching { codec.stop() }
            codec.release()
        }
        val bytes = aus.toByteArray()
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // An odd trailing byte is dropped: 4609 bytes give 2304 samples.
        val pcm = ShortArray(bytes.size / 2)
        for (i in pcm.indices) pcm[i] = bb.short
        // The frame count reflects the clamped range, not the requested one.
        return Ergebnis(pcm, info.kanaele, name, ausgabe, bis - von + 1)
    }

    /** Dekodierte Samples samt verwendetem Dekoder und gemeldetem Ausgabeformat. */
    class Ergebnis(
        val pcm: ShortArray,
        val kanaele: Int,
        val dekoder: String,
        val ausgabe: String,
        /** Anzahl der eingegebenen MP3-Rahmen. */
        val eingangsRahmen: Int,
    )
}
