/*
 * Wraps an AudioSink, forwards every call unchanged and, while the Messbuch is on, logs each call
 * into it. configure stores the format in the book (kanaele and pcm16 always, formatNr while it is
 * on), which handleBuffer later uses to compute frames and to capture PCM copies. So the values for
 * a buffer come from the most recent configure. Identity fields keep a buffer that is offered
 * again from being counted or logged twice. Position polling is throttled by time.
 */
package de.mireria.musik

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.extractor.metadata.id3.GeobFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/**
 * Reicht alle Aufrufe an die innere Senke weiter und schreibt, solange das [Messbuch] an ist, mit,
 * was dabei ankommt.
 */
class MessSenke(inner: AudioSink, private val buch: Messbuch) : ForwardingAudioSink(inner) {

    /** Welcher Puffer zuletzt protokolliert wurde, damit ein erneut angebotener nicht doppelt zählt. */
    private var letzterPuffer: ByteBuffer? = null
    /**
     * Kept apart from letzterPuffer because a buffer is logged once on arrival but can be refused
     * several times afterwards.
     */
    private var letzterFalse: ByteBuffer? = null
    /**
     * Counts distinct buffers for the life of this sink. Neither flush, reset nor Messbuch.start
     * resets it.
     */
    private var pufferNr = 0
    /**
     * Holds a System.nanoTime value, so it is compared only as a nanosecond difference.
     */
    private var letztePositionsZeile = 0L

    /**
     * The logging runs before super.configure, so the line is written even if the inner sink then
     * fails.
     */
    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        // These fields must be set before the buffers of this format arrive, because handleBuffer
        // reads them without any format of its own, also when the book is switched on later.
        buch.kanaele = inputFormat.channelCount
        // Any other encoding, such as float, makes frames -1 and turns off zero counting, CRC and
        // capture.
        buch.pcm16 = inputFormat.pcmEncoding == C.ENCODING_PCM_16BIT
        if (buch.an) {
            // Only the first GEOB frame with that description is fingerprinted. Without metadata,
            // markers is null and the line prints null.
            val markers = inputFormat.metadata?.let { md ->
                (0 until md.length())
                    .mapNotNull { md.get(it) as? GeobFrame }
                    .firstOrNull { it.description == "Serato Markers2" }
            }
            // CRC32 dient nur als Fingerabdruck, nicht als Schutz.
            val markerFp = markers?.let { CRC32().apply { update(it.data) }.value }
            // Lists the descriptions of all GEOB frames. It is empty when there is no metadata.
            val geob = (0 until (inputFormat.metadata?.length() ?: 0)).mapNotNull { i ->
                (inputFormat.metadata?.get(i) as? GeobFrame)?.description
            }
            buch.formatNr++

            buch.zeile(
                "configure #${buch.formatNr}: sr=${inputFormat.sampleRate} ch=${inputFormat.channelCount} " +
                    "enc=${inputFormat.pcmEncoding} delay=${inputFormat.encoderDelay} " +
                    "padding=${inputFormat.encoderPadding} buf=$specifiedBufferSize " +
                    "geob=$geob markers2Crc=${markerFp?.toString(16)} eqFlushes=${buch.eqFlushes}",
            )
        }
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    override fun setOutputStreamOffsetUs(outputStreamOffsetUs: Long) {
        buch.zeile("setOutputStreamOffsetUs($outputStreamOffsetUs)")
        super.setOutputStreamOffsetUs(outputStreamOffsetUs)
    }

    override fun handleDiscontinuity() {
        buch.zeile("handleDiscontinuity()")
        super.handleDiscontinuity()
    }

    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        // The check uses reference identity (!==): after a false return the same object comes
        // back, and it is skipped. Content equality plays no part.
        if (buch.an && buffer !== letzterPuffer) {
            letzterPuffer = buffer
            pufferNr++
            val bytes = buffer.remaining()
            // Example: 4096 bytes in stereo 16-bit gives 4096 / (2 * 2) = 1024 frames.
            val frames = if (buch.pcm16) bytes / (buch.kanaele * 2) else -1
            var nullen = 0
            var crc = 0L
            if (buch.pcm16) {
                // Gelesen wird über eine Kopie der Sicht, damit die Position des Puffers unberührt bleibt;
                // array() gibt es für direkte oder schreibgeschützte Puffer nicht.
                val d = buffer.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN)
                // Reads bytes/2 little-endian samples starting at the buffer's position. An odd
                // trailing byte is dropped.
                val pcm = ShortArray(bytes / 2) { d.short }
                // Counts zero samples across all channels together, not frames.
                nullen = pcm.count { it.toInt() == 0 }
                val c = CRC32()
                // A second duplicate is needed because the first one's position was used up by the
                // sample reads.
                val roh = ByteArray(bytes).also { buffer.duplicate().get(it) }
                c.update(roh)
                crc = c.value
                // Each buffer gets a new sample array, so the capture owns its data independently
                // of the reused buffer.
                buch.mitschneiden(Messbuch.Mitschnitt(pufferNr, buch.formatNr, presentationTimeUs, pcm, buch.kanaele))
            }
            buch.zeile(
                "handleBuffer #$pufferNr pts=$presentationTimeUs frames=$frames " +
                    "pos=${buffer.position()} lim=${buffer.limit()} direct=${buffer.isDirect} " +
                    "ro=${buffer.isReadOnly} order=${buffer.order()} crc=${crc.toString(16)} nullen=$nullen",
            )
        }
        // The call is forwarded whether or not logging is on, and its result is returned
        // unchanged.
        val ok = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
        // Ganz angenommen: kommt dasselbe Pufferobjekt wieder, trägt es neuen Inhalt.
        if (ok) letzterPuffer = null
        // Nur das erste false je Puffer kommt ins Protokoll; derselbe Puffer wird danach erneut angeboten.
        if (buch.an && !ok && buffer !== letzterFalse) {
            letzterFalse = buffer
            // rest is what the inner sink has not yet consumed from this buffer.
            buch.zeile("  -> false (pts=$presentationTimeUs, rest=${buffer.remaining()})")
        }
        return ok
    }

    override fun flush() {
        buch.zeile("flush()")
        letzterPuffer = null // der Puffer könnte dieselbe Sicht bleiben — die alte Position ist weg
        super.flush()
    }

    override fun reset() {
        buch.zeile("reset()")
        // Cleared here as well, so the first buffer after a reset is always logged again.
        letzterPuffer = null
        super.reset()
    }

    override fun play() {
        buch.zeile("play()")
        super.play()
    }

    override fun pause() {
        buch.zeile("pause()")
        super.pause()
    }

    override fun playToEndOfStream() {
        buch.zeile("playToEndOfStream()")
        super.playToEndOfStream()
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val pos = super.getCurrentPositionUs(sourceEnded)
        if (buch.an) {
            val jetzt = System.nanoTime()
            if (jetzt - letztePositionsZeile > 100_000_000L) { // ≤ 10/s, nicht pro Puffer
                letztePositionsZeile = jetzt
                // hasPendingData and audioTrackBufferSizeUs go through the forwarding sink to the
                // inner one.
                buch.zeile("position=$pos pending=${hasPendingData()} trackBuf=${audioTrackBufferSizeUs}")
            }
        }
        return pos
    }
}
