/*
 * Runs 16-bit or float PCM through a gain and a chain of bell filters, scaling each sample by a
 * level that ramps across the buffer, and passes the audio format through unchanged. Each
 * queueInput call reads the current setting, rebuilds the EqKette when the setting, sample rate or
 * channel count differs from the last build, and keeps filter state in zustand across calls. The
 * level ramps from the fade factor seen on the previous buffer to the current one. onFlush clears
 * the filter state, and onReset drops the chain so the next buffer rebuilds it.
 */
package de.mireria.musik

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Equalizer als Audio-Prozessor.
 *
 * Neu konfiguriert wird nur, wenn sich die Einstellung, die Abtastrate oder die
 * Kanalanzahl geändert hat.
 */
class EqProzessor(
    private val einstellung: () -> EqEinstellung,
    /** Liefert den Ausblendungs-Faktor, auf den der Pegel je Puffer zuläuft. */
    private val ausblendung: Ausblendung = Ausblendung(),
    private val beimLeeren: () -> Unit = {},
) : BaseAudioProcessor() {

    // Only these two encodings are accepted, because queueInput decodes only 2-byte shorts and
    // 4-byte floats.
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT &&
            inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT
        ) throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        return inputAudioFormat // tauscht Samples aus, ändert weder Format noch Rate
    }

    // aktuelle Konfiguration
    private var fuer: EqEinstellung? = null
    private var rate = 0
    private var kanaele = 0
    private var kette: EqKette? = null

    // Filterzustand je Kanal und Glocke (fortlaufend über die Aufrufe hinweg)
    private var zustand = FloatArray(0)

    override fun queueInput(inputBuffer: ByteBuffer) {
        val format = inputAudioFormat
        val laenge = inputBuffer.remaining()
        // An empty buffer produces no output and leaves pegel unchanged.
        if (laenge == 0) return
        val e = einstellung()

        // neu konfigurieren, wenn sich die Einstellung ODER das Format geändert hat
        if (e != fuer || format.sampleRate != rate || format.channelCount != kanaele) {
            // These fields record what the chain was built for, so the check above stays false
            // until something really changes.
            fuer = e; rate = format.sampleRate; kanaele = format.channelCount
            kette = EqKette(e, rate)
            // The state holds two floats per channel and bell; with 10 frequencies and 2 channels
            // that is 40. It is reallocated only when that size changes, so a new setting on the
            // same layout keeps the running state.
            if (zustand.size != Klang.FREQUENZEN.size * kanaele * 2) {
                zustand = FloatArray(Klang.FREQUENZEN.size * kanaele * 2)
            }
        }
        // This is non-null because the block above always builds a chain when fuer is null, as it
        // is after a reset.
        val k = kette!!
        val aus = replaceOutputBuffer(laenge).order(ByteOrder.nativeOrder())
        val ein = inputBuffer.order(ByteOrder.nativeOrder())

        // Ausblendung über die Proben des Blocks geglättet: von alterPegel (letzter Stand)
        // zu neuPegel (aktueller Faktor der Ausblendung).
        val alterPegel = pegel
        // The factor is stored before the fast path, so the next buffer ramps from this value even
        // when this one is copied unchanged.
        val neuPegel = ausblendung.faktor
        pegel = neuPegel

        // The copy is used only with no filtering and a steady level of 1; a ramp towards or away
        // from 1 still takes the loop.
        if (k.flach && alterPegel == 1f && neuPegel == 1f) {
            aus.put(ein); aus.flip(); return // Fastpath: keine Änderung
        }

        val bytesProProbe = if (format.encoding == C.ENCODING_PCM_16BIT) 2 else 4
        val n = kanaele
        // This divides bytes by bytes per sample across all channels, and coerceAtLeast(1) rules
        // out division by zero.
        val rahmen = (laenge / bytesProProbe).coerceAtLeast(1)
        var kanalIndex = 0
        var rahmenIndex = 0

        if (format.encoding == C.ENCODING_PCM_16BIT) {
            while (ein.remaining() >= 2) {
                // For example, with alterPegel 1, neuPegel 0 and rahmen 2048, index 1024 gives
                // 0.5. The last sample stops just short of neuPegel.
                val pegel = alterPegel + (neuPegel - alterPegel) * rahmenIndex / rahmen
                // Dividing by 32768 maps shorts into [-1, 1). The clamp and the factor 32767 below
                // keep +1 from overflowing a short.
                val eingang = ein.short / 32768f
                val wert = if (k.flach) eingang else filtere(eingang, kanalIndex, k)
                val ausgang = (wert * pegel).coerceIn(-1f, 1f)
                aus.putShort((ausgang * 32767f).toInt().toShort())
                // Samples are interleaved, so the index cycles through the channels and each one
                // uses its own filter state.
                kanalIndex = (kanalIndex + 1) % n
                rahmenIndex++
            }
        } else {
            while (ein.remaining() >= 4) {
                val pegel = alterPegel + (neuPegel - alterPegel) * rahmenIndex / rahmen
                val eingang = ein.float
                val wert = if (k.flach) eingang else filtere(eingang, kanalIndex, k)
                aus.putFloat((wert * pegel).coerceIn(-1f, 1f))
                kanalIndex = (kanalIndex + 1) % n
                rahmenIndex++
            }
        }
        // flip makes the written bytes readable for the next stage.
        aus.flip()
    }

    /** Pegel am Puffer-Anfang (folgt dem Ausblendungs-Faktor). */
    private var pegel = 1f

    /** Alle Glocken nacheinander; je Kanal und Glocke zwei eigene Zustandswerte. */
    private fun filtere(x: Float, kanal: Int, k: EqKette): Float {
        // The overall gain is applied once, before the first bell.
        var y = x * k.verstaerkung
        for (i in k.glocken.indices) {
            // For example, channel 1 with 5 bells at bell 2 uses offset (5+2)*2 = 14.
            y = k.glocken[i].schritt(y, zustand, (kanal * k.glocken.size + i) * 2)
        }
        return y
    }

    /** Beim Leeren: Filterzustand auf Null — der alte Ton klingt nicht ins neue nach. */
    override fun onFlush(streamMetadata: AudioProcessor.StreamMetadata) {
        beimLeeren()
        zustand.fill(0f)
    }

    override fun onReset() {
        // Clearing fuer forces a rebuild on the next non-empty buffer.
        kette = null; fuer = null; zustand = FloatArray(0)
    }
}
