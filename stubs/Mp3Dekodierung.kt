/*
 * Stand-in for the phone's MP3 decoder under Robolectric: registers a MediaCodec "audio/mpeg"
 * decoder with Robolectric's MediaCodec and MediaCodecList shadows and hands each MPEG audio frame
 * to JLayer, which turns it into 16-bit PCM.
 */
package de.mireria.musik.stubs

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Mp3Dekodierung {
    const val NAME = "stub.mp3.dekoder"

    fun einrichten() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setIsSoftwareOnly(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .build(),
                )
                .build(),
        )
        // Ein Rahmen hat höchstens 1152 Abtastwerte je Kanal, zu je 2 Bytes.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(8192, 1152 * 2 * 2, Rahmendekoder()))
    }

    /** Der Stand eines Dekodierlaufs: JLayer behält darin das Bitreservoir zwischen den Rahmen. */
    private class Lauf {
        val zufuhr = Zufuhr()
        val strom = Bitstream(zufuhr)
        val dekoder = Decoder()
    }

    /**
     * Dekodiert Rahmen für Rahmen. Robolectric teilt ein Codec-Objekt unter allen MediaCodec-Instanzen;
     * jede dekodiert auf ihrem eigenen Faden, also hat jeder Faden seinen eigenen Lauf.
     */
    private class Rahmendekoder : ShadowMediaCodec.CodecConfig.Codec {
        private val lauf = ThreadLocal.withInitial { Lauf() }

        override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            lauf.set(Lauf())
        }

        override fun process(ein: ByteBuffer, aus: ByteBuffer) {
            if (!ein.hasRemaining()) return
            val rahmen = ByteArray(ein.remaining()).also { ein.get(it) }
            val (zufuhr, strom, dekoder) = lauf.get().let { Triple(it.zufuhr, it.strom, it.dekoder) }
            zufuhr.dazu(rahmen)
            val kopf = strom.readFrame() ?: return
            val pcm = runCatching { dekoder.decodeFrame(kopf, strom) as SampleBuffer }.getOrNull()
            strom.closeFrame()
            aus.order(ByteOrder.LITTLE_ENDIAN)
            val n = pcm?.bufferLength ?: 0
            for (i in 0 until n) aus.putShort(pcm!!.buffer[i])
            // Wie ein Gerätedekoder gibt ein Rahmen, der sich (noch) nicht dekodieren lässt – etwa ohne
            // sein Bitreservoir –, Stille in voller Länge aus.
            val soll = 1152 * (if (kopf.mode() == Header.SINGLE_CHANNEL) 1 else 2)
            for (i in n until soll) aus.putShort(0)
        }
    }

    /** Ein Strom, dem die Rahmen nacheinander zugeführt werden. */
    private class Zufuhr : InputStream() {
        private val puffer = ArrayDeque<Byte>()
        fun dazu(bytes: ByteArray) { bytes.forEach(puffer::addLast) }
        override fun read(): Int = puffer.removeFirstOrNull()?.toInt()?.and(0xff) ?: -1
        override fun available(): Int = puffer.size
    }
}
