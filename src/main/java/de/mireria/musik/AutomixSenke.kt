/*
 * Passes 16-bit PCM through to the inner sink and tracks each buffer's absolute frame position,
 * computed from its timestamp and from a fingerprint read from the format's metadata. When a
 * prepared window's fpA matches the running track and its check samples agree with the live
 * stream, A is cut at the seam and the precomputed transition is written in blocks. Input from A
 * is then dropped until B is configured, and B resumes from plan.b1. A time ramp maps the inner
 * sink's position back to media time across the splice, and afterwards B's tail can be trimmed by
 * its encoder padding. All state is mutable fields shared by handleBuffer, configure, flush and
 * reset, and any runtime error falls back to plain pass-through.
 */
package de.mireria.musik

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.extractor.metadata.id3.GeobFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reicht den Ton an [innen] weiter und spielt an der Naht eines bereitliegenden [fenster]s
 * dessen vorberechneten Übergang ein, sofern der Hauptstrom mit dem Prüfstoff übereinstimmt.
 */
class AutomixSenke(
    private val innen: AudioSink,
    private val melde: (String) -> Unit = {},
    private val ereignis: (Ereignis) -> Unit = {},
) : ForwardingAudioSink(innen) {

    // Passed to ereignis: BEGONNEN when a transition starts, FERTIG when B resumes, ABWEICHUNG or
    // VERPASST when the seam is reached without enough agreement, KAPUTT on a runtime error, and
    // ABGEBROCHEN when flush interrupts a transition.
    enum class Ereignis { FERTIG, ABWEICHUNG, VERPASST, KAPUTT, ABGEBROCHEN, BEGONNEN }

    // Cleared whenever a new buffer object arrives in verarbeite, so each buffer is compared once
    // even when handleBuffer is called again with the same buffer.
    private var aktGeprueft = false

    /** DURCH: reicht den Strom weiter. MISCHT: spielt einen Übergang. */
    private enum class Modus { DURCH, MISCHT }

    // Only acted on in durch when its fpA equals the current fingerprint and its plan matches sr
    // and ch; cleared when a transition begins or the seam is missed.
    @Volatile
    internal var fenster: FertigesFenster? = null

    // When false, durch ignores fenster and the stream passes through unchanged.
    @Volatile
    var scharf = true

    @Volatile
    var gemischt = 0
        private set
    // Counts both missed seams in durch and every aborted transition in abbrechen.
    @Volatile
    var notschnitte = 0
        private set

    @Volatile
    var mischtGerade = false
        private set

    // Id of the last window whose transition began; stays at −1 until the first one and is not
    // reset by flush or reset.
    @Volatile
    var laufendesFenster: Long = -1
        private set

    // Null disables frame tracking: ankern then sets rNaechstes to −1, and every fingerprint
    // comparison fails.
    private var fp: Long? = null
    private var sr = 0
    private var ch = 0
    private var pcm16 = false
    // Set after a runtime error and cleared only by zuruecksetzen; while true, handleBuffer
    // forwards everything unchanged.
    private var kaputt = false

    // A duplicate view over part of an input buffer, either up to the seam, up to the cut, or from
    // b1 onward; teilVon tells a retried handleBuffer call which input it belongs to.
    private var teil: ByteBuffer? = null
    private var teilVon: ByteBuffer? = null
    private var teilPts = 0L

    // Set while A's bytes up to the seam are still being accepted, so that a retry of the same
    // buffer continues in nahtWeiter.
    private var nahtFenster: FertigesFenster? = null

    /** Ein Puffer, den die innere Senke noch nicht ganz angenommen hat (→ offenesZuerst). */
    private var innenOffen: ByteBuffer? = null
    private var innenOffenPts = 0L

    private var offsetUs = 0L

    // Subtracted from every forwarded timestamp; after a transition it holds B's media time minus
    // output time, so B continues right behind the transition's last frame.
    private var deltaUs = 0L

    private var rampe: Rampe? = null

    // The setter mirrors the mode into the volatile mischtGerade so it can be read from outside.
    private var modus = Modus.DURCH
        set(v) {
            field = v
            mischtGerade = v == Modus.MISCHT
        }
    // When true, the next new buffer sets rNaechstes from its timestamp; configure, flush and
    // reset set it.
    private var anker = true

    /** Absoluter Rahmen des nächsten Samples; −1 ohne Fingerabdruck. */
    private var rNaechstes = -1L
    // A's comparison skips the first 4608 frames after this anchor.
    private var rAnker = -1L

    // bSchnittR is where B is cut, bEndeR is rahmenB·F, and bSchnittFp is the fingerprint the cut
    // applies to; −1 and null mean there is no cut.
    private var bSchnittR = -1L
    private var bSchnittFp: Long? = null
    private var bEndeR = -1L

    // When a window with a different id arrives, pruefGleich and pruefUngleich restart from zero.
    private var pruefFensterId = -1L

    private var block: ByteBuffer? = null
    private var blockFrames = 0
    // Frames of the transition already accepted by the inner sink.
    private var renderIdx = 0
    private var fw: FertigesFenster? = null
    private var bFormat: Format? = null
    private var bGesehen = false
    private var bGleich = 0
    private var bUngleich = 0
    // The absolute frame of B's first buffer; −1 until that buffer arrives and the ramp's deltaNeu
    // is fixed.
    private var bErsterR = -1L
    private var bErsterPts = 0L
    // aktR0, aktPos0 and aktPts0 describe the start of the current buffer: its frame, byte
    // position and timestamp. All later offsets inside it are computed from these.
    private var aktR0 = 0L
    private var aktPos0 = 0
    private var aktPts0 = 0L
    private var aktPuffer: ByteBuffer? = null

    companion object {

        /** Der Fingerabdruck aus dem Serato-Markers2-Tag des Formats, sonst null. */
        @OptIn(UnstableApi::class)
        fun fingerabdruck(format: Format): Long? {
            val m = format.metadata ?: return null
            for (i in 0 until m.length()) {
                val e = m.get(i)
                // Only the first frame with this description is used.
                if (e is GeobFrame && e.description == "Serato Markers2") {
                    return SeratoTags.fingerabdruck(e.data)
                }
            }
            return null
        }

        /**
         * The number of samples per frame. Anchored positions and plan frame counts are multiples
         * of it.
         */
        const val F = 1152

        private const val BLOCK = 2048
        private const val EINSCHWINGEN = 4
    }

    /** Merkt sich, wo B wegen seines Encoder-Paddings abgeschnitten werden soll. */
    private fun merkeBSchnitt(f: FertigesFenster, pad: Int) {
        // A cut is only stored when there is padding and B's frame count is known. For example,
        // rahmenB = 100 and pad = 576 give bEndeR = 115200 and bSchnittR = 114624.
        if (pad > 0 && f.rahmenB > 0) {
            bEndeR = f.rahmenB.toLong() * F
            bSchnittR = bEndeR - pad
            bSchnittFp = f.fpB
        }
    }

    // A refused buffer is kept in innenOffen with its timestamp and retried before any new input.
    // Acceptance clears it only if it is the same object.
    private fun gib(puffer: ByteBuffer, pts: Long, anzahl: Int): Boolean {
        val ok = super.handleBuffer(puffer, pts, anzahl)
        if (ok) {
            if (innenOffen === puffer) innenOffen = null
        } else {
            innenOffen = puffer
            innenOffenPts = pts
        }
        return ok
    }

    /** Gibt zuerst einen noch offenen fremden Puffer an die innere Senke weiter. */
    private fun offenesZuerst(eingang: ByteBuffer): Boolean {
        val o = innenOffen ?: return true
        // If the pending buffer is the incoming one, the caller's own path retries it. A different
        // one, such as a transition block or a view, is sent first with an access unit count of 1.
        if (o === eingang) return true
        return gib(o, innenOffenPts, 1)
    }

    @OptIn(UnstableApi::class)
    override fun configure(inputFormat: Format, specifiedBufferSize: Int, outputChannels: IntArray?) {
        val neuFp = fingerabdruck(inputFormat)
        val f = fw
        // B arrived mid-transition with the planned fingerprint and the same rate, channels and
        // encoding. The inner sink keeps its configuration so the transition keeps playing, and
        // B's format is kept for padding and for reconfiguring on abort.
        if (
            !kaputt && modus == Modus.MISCHT && !bGesehen && f != null &&
            neuFp != null && neuFp == f.fpB &&
            inputFormat.sampleRate == sr && inputFormat.channelCount == ch &&
            inputFormat.pcmEncoding == C.ENCODING_PCM_16BIT
        ) {
            // B im geplanten Format: die innere Senke wird nicht neu konfiguriert
            bGesehen = true
            bFormat = inputFormat
            fp = neuFp
            anker = true
            return
        }
        if (modus == Modus.MISCHT) {
            abbrechen("anderer Titel als geplant")
            // Der Rest eines abgelehnten Übergangsblocks gehört zum alten Format: er geht leer an
            // die innere Senke zurück, die ihn schon angefangen haben kann.
            innenOffen?.let { it.position(it.limit()) }
        }
        // Any other new format drops a pending B cut and reconfigures the inner sink.
        bSchnittR = -1
        bSchnittFp = null
        bEndeR = -1
        fp = neuFp
        sr = inputFormat.sampleRate
        ch = inputFormat.channelCount
        pcm16 = inputFormat.pcmEncoding == C.ENCODING_PCM_16BIT
        anker = true
        super.configure(inputFormat, specifiedBufferSize, outputChannels)
    }

    override fun setOutputStreamOffsetUs(outputStreamOffsetUs: Long) {
        offsetUs = outputStreamOffsetUs
        super.setOutputStreamOffsetUs(outputStreamOffsetUs)
    }

    // While mixing, discontinuities are not forwarded, so the inner sink keeps the timeline the
    // transition and B are written on.
    override fun handleDiscontinuity() {
        if (modus == Modus.MISCHT) return
        super.handleDiscontinuity()
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val q = super.getCurrentPositionUs(sourceEnded)
        // Long.MIN_VALUE means no position and is returned unmapped.
        return if (q == Long.MIN_VALUE) q else abbilden(q)
    }

    /** Bildet die Position der inneren Senke auf Mediazeit ab, über die Rampe linear von alt nach neu. */
    internal fun abbilden(q: Long): Long {
        val r = rampe ?: return q + deltaUs
        if (q <= r.q0) return q + r.deltaAlt
        val neu = r.deltaNeu ?: return q + r.deltaAlt
        if (q >= r.q1 || r.q1 <= r.q0) return q + neu
        return q + r.deltaAlt + ((neu - r.deltaAlt).toDouble() * (q - r.q0) / (r.q1 - r.q0)).toLong()
    }

    override fun hasPendingData(): Boolean {
        if (super.hasPendingData()) return true
        if (modus != Modus.MISCHT) return false
        // Transition frames not yet written count as pending even when the inner sink is empty;
        // isEnded applies the same rule.
        return renderIdx < (fw?.uebergang?.frames ?: 0)
    }

    override fun isEnded(): Boolean {
        if (!super.isEnded()) return false
        if (modus != Modus.MISCHT) return true
        return renderIdx >= (fw?.uebergang?.frames ?: 0)
    }

    override fun playToEndOfStream() {
        // A refused buffer gets one more try. While mixing, the transition is written as far as it
        // goes, errors are ignored, and the mix is aborted because the input ended.
        innenOffen?.let { if (super.handleBuffer(it, innenOffenPts, 1)) innenOffen = null }
        if (modus == Modus.MISCHT && !kaputt) {
            runCatching { fuelle() }
            abbrechen("A endete ohne B")
        }
        super.playToEndOfStream()
    }

    override fun flush() {
        val warMisch = modus == Modus.MISCHT
        val fAlt = fw
        // The window and B's padding are read before abbrechen and zuruecksetzen clear them, so a
        // seek inside B keeps B's cut.
        val padB = if (warMisch && bGesehen) bFormat?.encoderPadding ?: 0 else 0
        if (warMisch) abbrechen("Spulen/Sprung im Uebergang")
        zuruecksetzen()
        if (fAlt != null) merkeBSchnitt(fAlt, padB)
        super.flush()
        if (warMisch) ereignis(Ereignis.ABGEBROCHEN)
    }

    override fun reset() {
        if (modus == Modus.MISCHT) abbrechen("Neustart der Tonausgabe")
        zuruecksetzen()
        bSchnittR = -1
        bSchnittFp = null
        bEndeR = -1
        super.reset()
    }

    // Leaves the format, the B cut, the counters, fenster and laufendesFenster untouched.
    private fun zuruecksetzen() {
        innenOffen = null
        nahtFenster = null
        kaputt = false
        modus = Modus.DURCH
        deltaUs = 0
        rampe = null
        anker = true
        rNaechstes = -1
        rAnker = -1
        aktPuffer = null
        teil = null
        teilVon = null
        block = null
        fw = null
        pruefGleich = 0
        pruefUngleich = 0
        pruefFensterId = -1
    }

    /** Bei einem Laufzeitfehler schaltet sich der Automix ab und reicht den Strom nur noch durch. */
    override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
        if (!offenesZuerst(buffer)) return false
        // Anything other than 16-bit PCM with positive rate and channels passes through, shifted
        // by deltaUs.
        if (kaputt || !pcm16 || ch <= 0 || sr <= 0) {
            return gib(buffer, presentationTimeUs - deltaUs, encodedAccessUnitCount)
        }
        return try {
            verarbeite(buffer, presentationTimeUs, encodedAccessUnitCount)
        } catch (e: AudioSink.InitializationException) {
            throw e
        } catch (e: AudioSink.WriteException) {
            throw e
        } catch (e: RuntimeException) {
            kaputt = true
            melde("Automix abgeschaltet (Fehler in der Senke: $e)")
            ereignis(Ereignis.KAPUTT)
            modus = Modus.DURCH
            fw = null
            block = null
            nahtFenster = null
            if (!offenesZuerst(buffer)) return false
            // A view already cut from this buffer is finished instead of the whole buffer; an
            // empty view means the buffer has already been handed on.
            teil?.takeIf { teilVon === buffer }
                ?.let { t -> return if (!t.hasRemaining()) true else gib(t, teilPts - deltaUs, encodedAccessUnitCount) }
            gib(buffer, presentationTimeUs - deltaUs, encodedAccessUnitCount)
        }
    }

    private fun verarbeite(buffer: ByteBuffer, pts: Long, anzahl: Int): Boolean {
        // A different buffer object marks new input. Retries of the same object keep its start
        // frame, position and timestamp.
        if (buffer !== aktPuffer) {
            if (anker) ankern(pts)
            aktPuffer = buffer
            aktR0 = rNaechstes
            aktPos0 = buffer.position()
            aktPts0 = pts
            aktGeprueft = false
        }
        return when (modus) {
            Modus.DURCH -> durch(buffer, pts, anzahl)
            Modus.MISCHT -> mischt(buffer, pts, anzahl)
        }
    }

    /** Rundet die Mediazeit auf den nächsten Rahmen zu F Samples. */
    private fun ankern(pts: Long) {
        // With pts − offsetUs = 1,000,000 and sr = 44,100 the result is 44,100 / 1152 ≈ 38.28, so
        // k = 38 and rNaechstes = 43,776.
        anker = false
        if (fp == null) { rNaechstes = -1; rAnker = -1; return }
        val k = Math.round((pts - offsetUs).toDouble() * sr / 1_152_000_000.0)
        rNaechstes = k * F
        rAnker = rNaechstes
    }

    // Counts from the buffer's start position, not from what has been consumed, using 2 bytes per
    // sample and channel.
    private fun framesGesamt(buffer: ByteBuffer) = (buffer.limit() - aktPos0) / (ch * 2)

    private fun fertig(buffer: ByteBuffer) {
        // Moves the frame counter past the whole buffer so the next buffer continues from it;
        // without a fingerprint it stays at −1.
        if (aktR0 >= 0) rNaechstes = aktR0 + framesGesamt(buffer)
        aktPuffer = null
    }

    // Extrapolates from the buffer start. With aktPts0 = 10,000,000, aktR0 = 441,000, r = 441,441
    // and sr = 44,100 the result is 10,010,000.
    private fun ptsBei(r: Long) = aktPts0 + (r - aktR0) * 1_000_000L / sr

    private fun durch(buffer: ByteBuffer, pts: Long, anzahl: Int): Boolean {
        // 1) Ein angefangener Teil bis zur Naht läuft weiter.
        val laufend = nahtFenster
        if (teilVon === buffer && laufend != null) return nahtWeiter(buffer, laufend, anzahl)

        // 2) B nach einem Übergang am Encoder-Padding abschneiden.
        if (bSchnittR >= 0 && fp == bSchnittFp && aktR0 >= 0) {
            // Once a buffer starts at or after bEndeR, the cut is done and cleared.
            if (aktR0 >= bEndeR) { bSchnittR = -1; bSchnittFp = null }
            else if (aktR0 + framesGesamt(buffer) > bSchnittR) return schneideEnde(buffer, anzahl)
        }

        // 3) Passt das Fenster zu A, wird geprüft und an der Naht in den Übergang gewechselt.
        val f = fenster
        // sr and ch must equal the plan's, because the transition was computed in that format.
        if (
            f != null && scharf && fp != null && fp == f.fpA &&
            aktR0 >= 0 && sr == f.plan.sr && ch == f.plan.kanaele
        ) {
            if (f.id != pruefFensterId) {
                pruefFensterId = f.id
                pruefGleich = 0
                pruefUngleich = 0
            }
            if (!aktGeprueft) {
                // Without an anchor, comparison may start at any frame.
                val ab = if (rAnker >= 0) rAnker + 4608 else Long.MIN_VALUE
                vergleiche(buffer, f.pruefA, ab, f.pruefAStart, istA = true)
                aktGeprueft = true
            }

            val naht = f.plan.rNaht
            // The seam lies in this buffer when aktR0 ≤ naht < aktR0 + frames.
            if (aktR0 <= naht && aktR0 + framesGesamt(buffer) > naht) {
                // At least ch·4608 matching samples and no mismatch are required; stereo needs
                // 9216.
                if (pruefGleich >= ch * 4608 && pruefUngleich == 0) {
                    val t = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    // The view runs from the current position to the seam's byte, and its
                    // timestamp comes from the consumed position.
                    t.position(buffer.position()); t.limit(aktPos0 + ((naht - aktR0) * 2 * ch).toInt())
                    teil = t; teilVon = buffer
                    teilPts = ptsBei(aktR0 + (buffer.position() - aktPos0) / (ch * 2))
                    nahtFenster = f
                    return nahtWeiter(buffer, f, anzahl)
                }
                // Otherwise the window is dropped. ABWEICHUNG is reported if any sample differed,
                // VERPASST if too few were compared.
                notschnitte++
                melde("Automix: kein Mix (Hauptstrom: $pruefGleich gleich, $pruefUngleich anders)")
                fenster = null
                ereignis(if (pruefUngleich > 0) Ereignis.ABWEICHUNG else Ereignis.VERPASST)
            }
        }
        val ok = gib(buffer, pts - deltaUs, anzahl)
        if (ok) fertig(buffer)
        return ok
    }

    /** Spielt A bis zur Naht zu Ende und beginnt dann den Übergang. */
    private fun nahtWeiter(buffer: ByteBuffer, f: FertigesFenster, anzahl: Int): Boolean {
        val t = teil!!
        // If the part before the seam is refused, false makes the player retry this buffer, and
        // this method is reached again through teilVon.
        if (t.hasRemaining() && !gib(t, teilPts - deltaUs, anzahl)) return false
        teil = null; teilVon = null
        nahtFenster = null
        // Bytes after the seam are dropped with the buffer, and the transition starts at the
        // seam's output time.
        beginne(f, ptsBei(f.plan.rNaht) - deltaUs)
        fertig(buffer)
        fuelle()
        return true
    }

    /** Gibt den Puffer nur bis [bSchnittR] weiter. */
    private fun schneideEnde(buffer: ByteBuffer, anzahl: Int): Boolean {
        // The byte position of bSchnittR in this buffer, never before aktPos0. Everything from it
        // to the limit is dropped.
        val grenze = aktPos0 + (((bSchnittR - aktR0).coerceAtLeast(0)) * 2 * ch).toInt()
        if (teilVon !== buffer) {
            if (buffer.position() >= grenze) { fertig(buffer); return true }
            val t = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            t.position(buffer.position()); t.limit(grenze)
            teil = t; teilVon = buffer
            teilPts = ptsBei(aktR0 + ((buffer.position() - aktPos0) / (2 * ch)).toLong())
        }
        val t = teil!!
        if (t.hasRemaining() && !gib(t, teilPts - deltaUs, anzahl)) return false
        teil = null; teilVon = null
        fertig(buffer)
        return true
    }

    private fun beginne(f: FertigesFenster, q0: Long) {
        modus = Modus.MISCHT
        fw = f
        renderIdx = 0
        bGesehen = false
        bFormat = null
        bErsterR = -1; bGleich = 0; bUngleich = 0
        block = null
        // The transition length in microseconds; 88,200 frames at 44,100 Hz give 2,000,000.
        // deltaNeu stays null until B's first buffer.
        val lauf = f.uebergang.frames * 1_000_000L / f.plan.sr
        rampe = Rampe(q0, deltaUs, q0 + lauf, null)
        fenster = null
        laufendesFenster = f.id
        melde("Automix: Übergang beginnt")
        ereignis(Ereignis.BEGONNEN)
    }

    /** Verwirft A bis B ankommt, spielt den Übergang und setzt B ab [FertigesFenster.plan]`.b1` fort. */
    private fun mischt(buffer: ByteBuffer, pts: Long, anzahl: Int): Boolean {
        // Without a window, the buffer is handled as a plain pass-through.
        val f = fw ?: run { modus = Modus.DURCH; return durch(buffer, pts, anzahl) }
        fuelle()

        if (!bGesehen) {
            // A's remaining buffers are dropped until B's format arrives in configure.
            fertig(buffer)
            return true
        }
        if (bErsterR < 0) {
            val geplant = f.plan.k0B.toLong() * F
            // B's first frame is forced to the planned k0B·F so that b1 and the check samples line
            // up.
            if (aktR0 != geplant) {
                melde("Automix: B kam bei R=$aktR0 an, geplant $geplant")
                aktR0 = geplant
                rNaechstes = geplant
            }
            bErsterR = aktR0; bErsterPts = aktPts0
            val ptsB1 = bErsterPts + (f.plan.b1 - bErsterR) * 1_000_000L / sr
            // Chosen so that at the ramp's end q1, output time maps to B's media time at b1.
            rampe?.let { it.deltaNeu = ptsB1 - it.q1 }
        }
        if (!aktGeprueft) {
            // B's mismatches only appear in the final message and do not stop the mix.
            vergleiche(buffer, f.pruefB, f.pruefBStart, f.pruefBStart, istA = false)
            aktGeprueft = true
        }

        val b1 = f.plan.b1
        // B up to b1 is covered by the transition and dropped.
        if (aktR0 + framesGesamt(buffer) <= b1) {
            fertig(buffer)
            return true
        }

        // B wartet, bis der Übergang ganz ausgegeben ist.
        if (renderIdx < f.uebergang.frames) return false

        // Without a ramp, the expression reduces to zero.
        val neu = rampe?.deltaNeu ?: (ptsBei(b1) - (rampe?.q1 ?: ptsBei(b1)))
        if (teilVon !== buffer) {
            val t = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            // The view starts at b1, or at the buffer start if b1 lies before it.
            t.position(aktPos0 + (((maxOf(b1, aktR0) - aktR0) * 2 * ch).toInt()))
            t.limit(buffer.limit())
            teil = t; teilVon = buffer
        }
        // The new delta is set before writing, so B's timestamps already carry it.
        deltaUs = neu
        val t = teil!!
        if (t.hasRemaining() && !gib(t, ptsBei(maxOf(b1, aktR0)) - deltaUs, anzahl)) return false
        teil = null; teilVon = null

        modus = Modus.DURCH
        fw = null
        merkeBSchnitt(f, bFormat?.encoderPadding ?: 0)
        gemischt++
        melde("Automix: Übergang fertig" + (if (bUngleich > 0) " (B wich in $bUngleich Samples ab)" else ""))
        fertig(buffer)
        ereignis(Ereignis.FERTIG)
        return true
    }

    /** Gibt den vorberechneten Übergang blockweise aus; ohne B nur bis zum Ende von A. */
    private fun fuelle() {
        val f = fw ?: return
        val u = f.uebergang
        // Until B is seen, only A's remaining length nA0 − rNaht is written, capped at the
        // transition's length.
        val ende = if (bGesehen) u.frames
        else ((f.plan.nA0 - f.plan.rNaht).toInt()).coerceAtMost(u.frames)
        val rampe = this.rampe ?: return
        val q0 = rampe.q0

        while (renderIdx < ende) {
            if (block == null) {
                // Blocks hold at most 2048 frames; 5000 frames are written as 2048, 2048 and 904.
                blockFrames = minOf(BLOCK, ende - renderIdx)
                val b = ByteBuffer.allocateDirect(blockFrames * ch * 2).order(ByteOrder.LITTLE_ENDIAN)
                val von = renderIdx * ch
                for (i in 0 until blockFrames * ch) b.putShort(u.pcm[von + i])
                b.flip()
                block = b
            }
            val pts = q0 + renderIdx * 1_000_000L / sr
            val puffer = block!!
            // A refused block stays in block and is retried on the next call without being
            // rebuilt.
            if (puffer.hasRemaining() && !gib(puffer, pts, 1)) return
            renderIdx += blockFrames
            block = null
        }
    }

    /** Bricht einen laufenden Übergang ab und konfiguriert die innere Senke gegebenenfalls auf B. */
    private fun abbrechen(grund: String) {
        if (modus != Modus.MISCHT) return
        val f = fw
        modus = Modus.DURCH
        // An unfinished ramp collapses to deltaAlt, so position mapping continues with the old
        // offset.
        rampe?.let { if (it.deltaNeu == null) { it.deltaNeu = it.deltaAlt; it.q1 = it.q0 } }
        fw = null
        block = null
        teil = null; teilVon = null
        nahtFenster = null
        notschnitte++
        bFormat?.let {
            // The inner sink is switched to B only if B was seen and the abort did not come from
            // flush or reset, whose reason strings are compared here. Errors are ignored.
            if (bGesehen && grund != "Spulen/Sprung im Uebergang" && grund != "Neustart der Tonausgabe") {
                runCatching { super.configure(it, 0, null) }
            }
        }
        melde("Automix abgebrochen: $grund" + if (f != null) " (Fenster ${f.id})" else "")
    }

    // q1 and deltaNeu are changed after construction: deltaNeu when B's first buffer arrives, both
    // by abbrechen.
    private class Rampe(val q0: Long, val deltaAlt: Long, var q1: Long, @Volatile var deltaNeu: Long?)
    // A's counts add up over all buffers checked for the same window.
    private var pruefGleich = 0
    private var pruefUngleich = 0

    /** Zählt gleiche und abweichende Samples des Puffers gegenüber dem Prüfstoff [vorab]. */
    private fun vergleiche(buffer: ByteBuffer, vorab: ShortArray, ab: Long, vorabStart: Long, istA: Boolean) {
        // Compares only the frames that lie in this buffer, after ab, and inside the check
        // samples. With aktR0 = 10,000, 1000 frames, ab = 10,500, vorabStart = 9000 and 1800 check
        // frames, frames 10,500 to 10,800 are compared.
        if (vorab.isEmpty() || aktR0 < 0) return
        val frames = framesGesamt(buffer)
        val von = maxOf(aktR0, ab, vorabStart)
        val bis = minOf(aktR0 + frames, vorabStart + vorab.size / ch)
        if (bis <= von) return
        // Absolute getShort reads from aktPos0 leave the buffer's position unchanged.
        val d = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        var gleich = 0
        var anders = 0
        for (r in von until bis) {
            val iPuffer = aktPos0 + (((r - aktR0) * 2 * ch).toInt())
            val iVorab = (((r - vorabStart) * ch).toInt())
            for (c in 0 until ch) {
                if (d.getShort(iPuffer + 2 * c) == vorab[iVorab + c]) gleich++ else anders++
            }
        }
        if (istA) { pruefGleich += gleich; pruefUngleich += anders }
        else { bGleich += gleich; bUngleich += anders }
    }
}
