/*
 * Turns audio samples passed in by a TeeAudioProcessor into bar heights for a spectrum display.
 * Each frame is mixed down to mono and written into a 1024-sample window. When the window is full,
 * it is multiplied by a Hann window and run through the FFT. The result is grouped into 20
 * log-spaced bands, smoothed, and published as a fresh array in hoehen. flush sets the sample
 * format and empties the window, and handleBuffer does nothing while the viewer count is zero.
 */
package de.mireria.musik

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rechnet aus den Samples, die über einen [TeeAudioProcessor] hereinkommen,
 * die Balkenhöhen für die Spektrum-Anzeige aus.
 *
 * Es rechnet nur, wenn jemand zuschaut: Solange niemand über [zuschauen]
 * angemeldet ist, kehrt [handleBuffer] sofort zurück. [zuschauen] liefert
 * eine Funktion zum Abmelden zurück.
 */
@OptIn(UnstableApi::class)
object Spektrum : TeeAudioProcessor.AudioBufferSink {

    const val BALKEN = 20
    /**
     * N must be a power of two because fft requires it; at 44100 Hz each bin spans about 43 Hz.
     */
    private const val N = 1024

    private val fenster = FloatArray(N)
    /**
     * Index of the next free slot in fenster; it is reset by flush and after every analysis.
     */
    private var gefuellt = 0
    private val zuschauer = AtomicInteger(0)

    /** Letzte Balkenhöhen, jeweils 0f…1f. */
    @Volatile
    var hoehen: FloatArray = FloatArray(BALKEN)
        /**
         * Each update assigns a whole new array rather than changing the old one in place, so a
         * reader always sees one complete set of heights.
         */
        private set

    // Geglättete Pegel, damit die Balken langsam abfallen statt zu springen.
    private val geglaettet = FloatArray(BALKEN)

    /**
     * These format values apply until the first flush call replaces them.
     */
    private var rate = 44100
    private var kanaele = 2
    private var kodierung = C.ENCODING_PCM_16BIT

    // vorberechnetes Hann-Fenster und Arbeitspuffer für die FFT, damit es im
    // laufenden Betrieb keinen Müll für den Garbage Collector gibt
    private val hann = FloatArray(N) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / (N - 1))).toFloat()
    }
    private val re = FloatArray(N)
    private val im = FloatArray(N)

    /** Meldet einen Zuschauer an; die zurückgegebene Funktion meldet ihn wieder ab. */
    fun zuschauen(): () -> Unit {
        zuschauer.incrementAndGet()
        return {
            // If there are more unsubscribes than subscribes, the counter is clamped back to 0 so
            // it never stays negative.
            if (zuschauer.decrementAndGet() <= 0) {
                zuschauer.set(0)
                hoehen = FloatArray(BALKEN) // nächstes Betrachten startet still
            }
        }
    }

    // --- AudioBufferSink ---

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        rate = sampleRateHz
        // Kept at least 1 so that the frame size stays positive and the mono average in
        // handleBuffer never divides by zero.
        kanaele = channelCount.coerceAtLeast(1)
        kodierung = encoding
        // A partly filled window is thrown away, so samples in an old format are never mixed with
        // samples in a new one.
        gefuellt = 0
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (zuschauer.get() == 0) return // keiner schaut
        // duplicate leaves the caller's buffer position untouched, and native byte order matches
        // how PCM samples are laid out.
        val b = buffer.duplicate().order(ByteOrder.nativeOrder())
        // Any encoding other than float is read as 16-bit.
        val bytes = if (kodierung == C.ENCODING_PCM_FLOAT) 4 else 2
        val rahmen = bytes * kanaele
        // Leftover bytes shorter than one full frame are ignored.
        while (b.remaining() >= rahmen) {
            var summe = 0f
            repeat(kanaele) {
                // Dividing by 32768 scales 16-bit samples to about -1..1, the same range as float
                // samples.
                summe += if (bytes == 4) b.float else b.short / 32768f
            }
            fenster[gefuellt++] = summe / kanaele // Mitte der Kanäle = Mono
            if (gefuellt == N) {
                analysiere()
                gefuellt = 0
            }
        }
    }

    private fun analysiere() {
        for (i in 0 until N) {
            re[i] = fenster[i] * hann[i]
            im[i] = 0f
        }
        fft(re, im)

        val neu = baender(re, im, rate)
        // Pegel schnell nach oben, langsam nach unten.
        for (b in 0 until BALKEN) geglaettet[b] = maxOf(neu[b], geglaettet[b] * 0.82f)
        // A copy is published so that later smoothing steps do not change an array a reader
        // already holds.
        hoehen = geglaettet.copyOf()
    }

    /** Wandelt eine FFT in [BALKEN] Balkenhöhen, logarithmisch über die Frequenzen verteilt. */
    fun baender(re: FloatArray, im: FloatArray, abtastrate: Int): FloatArray {
        val n = re.size
        val aus = FloatArray(BALKEN)
        val unten = 40.0
        val oben = minOf(16000.0, abtastrate / 2.0)
        for (b in 0 until BALKEN) {
            // Example: at 44100 Hz the top is 16000, so band 0 covers 40 to about 54 Hz, since
            // 400^(1/20) is about 1.35.
            val f0 = unten * (oben / unten).pow(b / BALKEN.toDouble())
            val f1 = unten * (oben / unten).pow((b + 1) / BALKEN.toDouble())
            // Bin 0 (the DC level) and the mirrored upper half are skipped. At 44100 Hz both low
            // band edges round to bin 1, so the lowest bands can share a bin.
            val i0 = ((n * f0) / abtastrate).toInt().coerceIn(1, n / 2 - 1)
            // Raising i1 to at least i0 keeps every band's range non-empty.
            val i1 = ((n * f1) / abtastrate).toInt().coerceIn(i0, n / 2 - 1)
            var spitze = 0f
            for (i in i0..i1) {
                spitze = maxOf(spitze, sqrt(re[i] * re[i] + im[i] * im[i]))
            }
            // Pegel in Dezibel relativ zu n/4; was mehr als 60 dB darunter
            // liegt, wird als 0 angezeigt.
            val db = 20 * log10(max(spitze / (n / 4f), 1e-6f))
            // Maps -60..0 dB onto 0..1; for example, -30 dB gives 0.5.
            aus[b] = ((db + 60f) / 60f).coerceIn(0f, 1f)
        }
        return aus
    }

    /** Schnelle Fourier-Transformation, in place, n muss eine 2er-Potenz sein. */
    fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        // j holds the bit-reversed value of i and is updated by adding one from the top bit
        // downward. Each pair is swapped only once, when i < j.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        // Iterative radix-2 butterflies, with the block length doubling from 2 up to n.
        var laenge = 2
        while (laenge <= n) {
            val winkel = -2.0 * PI / laenge
            val wr = cos(winkel).toFloat()
            val wi = sin(winkel).toFloat()
            var start = 0
            while (start < n) {
                // The twiddle factor is advanced by repeated complex multiplication with (wr, wi)
                // instead of calling cos and sin for every k.
                var cr = 1f
                var ci = 0f
                for (k in 0 until laenge / 2) {
                    val a = start + k
                    val c = a + laenge / 2
                    // (tr, ti) is the twiddle factor times the value at c.
                    val tr = re[c] * cr - im[c] * ci
                    val ti = re[c] * ci + im[c] * cr
                    re[c] = re[a] - tr
                    im[c] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                    val ncr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = ncr
                }
                start += laenge
            }
            laenge = laenge shl 1
        }
    }
}
