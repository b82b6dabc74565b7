/*
 * Renders a crossfade between two PCM sources. zeitkarte builds a monotone progress map whose step
 * grows smoothly from 1 to kB/kA. rendern walks that map and samples A and B at fractional
 * positions through abtasten, which uses gewicht and the tabulated windowed-sinc kernel. It
 * weights the samples with pegelA and pegelB, then derives one attenuation factor for the span
 * where both pieces sound. The output is s16: an unmixed lead-in copied from A, the mixed window,
 * and an unmixed tail copied from B. Each Quelle counts reads that miss its PCM, and those counts
 * are summed into the result.
 */
package de.mireria.musik

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Der Mischer eines Übergangs: er rechnet, was der Plan entschieden hat.
 *
 * Beide Stücke werden über eine gemeinsame Zeitkarte abgetastet: A ab `nA0`
 * mit `kA` Takten, B ab `nB0` mit `kB` Takten. Zwischen ganzen Laufstellen
 * interpoliert ein Kaiser-gefensterter Sinc-Kern. A blendet aus, B blendet ein.
 */
object UebergangsMischer {

    /** Halbe Kernbreite in Takten: der Kern reicht so weit nach jeder Seite. */
    private const val H = 16
    /**
     * With H = 16 the table holds 2 * 16 * 512 + 1 = 16385 entries, covering tau from -16 to 16
     * inclusive.
     */
    private const val AUFLOESUNG = 512

    /** Der Kern, tabelliert mit [AUFLOESUNG] Stützstellen je Takt über `-H..H`. */
    private val tabelle: FloatArray by lazy {
        // Kaiser window shape parameter. Dividing by bessel0(beta) makes the window 1 at tau = 0,
        // falling to 1 / bessel0(beta) at the edges.
        val beta = 8.0
        val tab = 2 * H * AUFLOESUNG
        FloatArray(tab + 1) { i ->
            val tau = i.toDouble() / AUFLOESUNG - H
            // Handles tau = 0 separately to avoid 0/0; the limit of the sinc there is 1.
            val sinc = if (tau == 0.0) 1.0 else kotlin.math.sin(Math.PI * tau) / (Math.PI * tau)
            val x = tau / H
            // Rounding can leave 1 - x * x slightly negative at x = ±1, and sqrt of a negative
            // would give NaN.
            val fenster = bessel0(beta * sqrt((1.0 - x * x).coerceAtLeast(0.0))) / bessel0(beta)
            (sinc * fenster).toFloat()
        }
    }

    /** Glatte Stufe (C¹-stetig) auf [0, 1]. */
    fun glatt(p: Double): Double {
        // Clamping keeps inputs outside [0, 1] at the end values. The slope 6x(1 - x) is zero at
        // both ends, so a level starts and stops without a kink. Example: p = 0.25 gives 0.0625 *
        // 2.5 = 0.15625.
        val x = p.coerceIn(0.0, 1.0)
        return x * x * (3 - 2 * x)
    }

    /** Pegel A: voll bis zur Mitte, danach glatt auf 0. */
    fun pegelA(p: Double): Double = if (p <= 0.5) 1.0 else 1.0 - glatt(2 * p - 1)

    /** Pegel B: hebt sich in der ersten Hälfte, voll ab der Mitte. */
    fun pegelB(p: Double): Double = glatt(min(1.0, 2 * p))

    /**
     * Die Zeitkarte: `p[n]` in [0, 1] ist der Fortschritt zum Ausgangstakt `n`.
     *
     * Die Schrittweite wächst glatt von 1 auf [beta]; der über [tab] Stützstellen
     * integrierte und mit [kA] skalierte Weg bestimmt die Zahl der Ausgangstakte.
     */
    fun zeitkarte(kA: Long, beta: Double, tab: Int = 8192): DoubleArray {
        // arbeit[i] is the trapezoid-rule integral of beta^glatt(s) from 0 to i / tab, that is,
        // the distance covered by a step size that grows from 1 to beta.
        val arbeit = DoubleArray(tab + 1)
        var vorher = 1.0 // beta^glatt(0) = 1
        for (i in 1..tab) {
            val s = i.toDouble() / tab
            val beat = beta.pow(glatt(s))
            arbeit[i] = arbeit[i - 1] + (vorher + beat) / 2.0 / tab
            vorher = beat
        }
        // Scales the distance to output frames. With beta = 1 the integral is 1, so basis = kA, n
        // = kA and zeit[nn] = nn / kA.
        arbeit.indices.forEach { arbeit[it] *= kA }
        val basis = arbeit[tab]
        // At least one frame, so zeit always has at least two entries, 0 and 1.
        val n = max(1, (basis).roundToLong().toInt())
        val zeit = DoubleArray(n + 1)
        var i = 0
        for (nn in 0..n) {
            val ziel = basis * nn / n
            // ziel grows with nn, so i only moves forward and the whole search is linear. Capping
            // i at tab - 1 keeps arbeit[i + 1] in range.
            while (i < tab - 1 && arbeit[i + 1] < ziel) i++
            // Linear invertieren zwischen den Stützstellen.
            val a = i.toDouble() / tab
            // A flat segment, as when kA is 0, would divide by zero, so frac falls back to 0.
            val frac = if (arbeit[i + 1] > arbeit[i])
                (ziel - arbeit[i]) / (arbeit[i + 1] - arbeit[i]) else 0.0
            zeit[nn] = (a + frac / tab).coerceIn(0.0, 1.0)
        }
        // Pins the ends exactly, whatever rounding the inversion left.
        zeit[0] = 0.0
        zeit[n] = 1.0
        return zeit
    }

    /**
     * Power series for the modified Bessel function I0: each term is (x²/4)^i / (i!)². The loop
     * stops once a term falls below 1e-12 of the running sum.
     */
    private fun bessel0(x: Double): Double {
        var summe = 1.0
        var glied = 1.0
        val quadrat = x * x / 4
        var i = 1
        while (glied > summe * 1e-12) { glied *= quadrat / (i.toDouble() * i); summe += glied; i++ }
        return summe
    }

    /** Kernwert bei Abstand [tau], linear aus der Tabelle interpoliert; 0 außerhalb. */
    private fun gewicht(tau: Double): Float {
        val pos = (H + tau) * AUFLOESUNG
        // tau = -16 maps to 0 and tau = 16 maps to 16384. Outside the open range the kernel is 0.
        // Inside it, i is at most 16383, so v[i + 1] is in range.
        if (pos <= 0.0 || pos >= 2 * H * AUFLOESUNG) return 0f
        val i = floor(pos).toInt()
        val frac = (pos - i).toFloat()
        val v = tabelle
        return v[i] + (v[i + 1] - v[i]) * frac
    }

    /** Ein Ausschnitt eines Stücks als verschränktes PCM ab Raster [rStart]. */
    class Quelle(
        val rStart: Long,
        val pcm: ShortArray,
        val kanaele: Int,
        /** Hinter diesem Raster liegt nichts: Lesen zählt keine Fehltreffer mehr. */
        val rEnde: Long = Long.MAX_VALUE,
    ) {
        /**
         * Integer division: a trailing partial frame is never read.
         */
        val frames: Int get() = pcm.size / kanaele
        var fehltreffer = 0
            private set

        fun wert(r: Long, kanal: Int): Float {
            val i = r - rStart
            // Reads outside the PCM return silence. A miss is counted only for r in [0, rEnde), so
            // reads before the piece starts or past rEnde are not counted.
            return if (i in 0 until frames) pcm[(kanaele * i + kanal).toInt()] / 32768f
            else { if (r in 0 until rEnde) fehltreffer++; 0f }
        }
    }

    /**
     * Rendert einen Übergang aus dem [plan].
     *
     * Wo die Mischung die Decke [decke] (1.0 = voller Ausschlag) übersteigt, wird der
     * Übergang dort, wo beide Stücke klingen, um einen einzigen Bruchteil
     * [Uebergang.absenkung] leiser. [weiter] wird alle 8192 Takte gefragt; `false`
     * bricht mit einer [CancellationException] ab.
     *
     * @return PCM s16 für den AudioTrack - erster Ton: A bei `rStartA`, letzter Ton
     *   bei `b1 - 1`.
     */
    fun rendern(
        plan: UebergangsPlaner.Plan,
        a: Quelle,
        b: Quelle,
        decke: Double = 0.97,
        weiter: () -> Boolean = { true },
    ): Uebergang {
        val ch = plan.kanaele
        val beta = plan.kB.toDouble() / plan.kA
        val zeit = zeitkarte(plan.kA, beta)
        val m = zeit.size - 1

        val gA = DoubleArray(m)
        val gB = DoubleArray(m)
        val mix = FloatArray(m * ch)
        for (n in 0 until m) {
            // Checked on every frame whose index is a multiple of 8192, including the first one.
            if ((n and 0x1FFF) == 0 && !weiter()) throw CancellationException("abgebrochen")
            val pn = zeit[n]
            // Both positions advance with the same progress pn. A therefore moves kA frames and B
            // moves kB frames over the whole window.
            val uA = plan.nA0 + plan.kA * pn
            val uB = plan.nB0 + plan.kB * pn
            gA[n] = pegelA(pn); gB[n] = pegelB(pn)
            for (k in 0 until ch) {
                // A level of 0 skips sampling; pegelB(0) = 0, so B is not read at n = 0.
                val sa = if (gA[n] > 0) abtasten(a, uA, k) else 0f
                val sb = if (gB[n] > 0) abtasten(b, uB, k) else 0f
                mix[n * ch + k] = (gA[n] * sa + gB[n] * sb).toFloat()
            }
        }
        // Bedarf an Absenkung: nur wo beide Stücke nennenswert klingen.
        var bedarf = 0.0
        for (n in 0 until m) {
            val nenn = min(gA[n], gB[n])
            // w is the share that g removes for each unit of absenkung. Frames with w below 0.02,
            // near the ends, are skipped: they would demand a huge absenkung. Their peaks are left
            // to the clipping in kurz.
            val w = nenn / (1.0 + nenn)
            if (w >= 0.02) {
                var peak = 0f
                for (k in 0 until ch) peak = max(peak, abs(mix[n * ch + k]))
                // Finds the absenkung at which peak * (1 - w * absenkung) equals decke. Example:
                // at p = 0.5 both levels are 1, so w = 0.5. With peak 1.2 and decke 0.97 the
                // result is (1 - 0.8083) / 0.5 ≈ 0.383, and then g ≈ 0.808, which brings the peak
                // to 0.97.
                if (peak > decke) bedarf = max(bedarf, (1.0 - decke / peak) / w)
            }
        }
        // Because w is at most 0.5, a cap of 1 keeps g at 0.5 or above.
        val absenkung = bedarf.coerceAtMost(1.0)
        val g = DoubleArray(m) { 1.0 - min(gA[it], gB[it]) / (1.0 + min(gA[it], gB[it])) * absenkung }

        val rNaht = plan.rNaht
        // vorlauf is the number of frames of A between rNaht and nA0, and nachlauf the number of
        // frames of B between nB3 and b1. Both are copied without mixing around the m mixed
        // frames.
        val vorlauf = (plan.nA0 - rNaht).toInt()
        val nachlauf = (plan.b1 - plan.nB3).toInt()
        val gesamt = vorlauf + m + nachlauf
        val aus = ShortArray(gesamt * ch)
        var o = 0
        for (i in 0 until vorlauf) for (k in 0 until ch) aus[o++] = kurz(a.wert(rNaht + i, k))
        for (n in 0 until m) {
            for (k in 0 until ch) aus[o++] = kurz((mix[n * ch + k] * g[n]).toFloat())
        }
        for (i in 0 until nachlauf) for (k in 0 until ch) aus[o++] = kurz(b.wert(plan.nB3 + i, k))
        // The source counters are read after every read, so they cover the mix, the lead-in and
        // the tail, plus any earlier reads on the same Quelle objects.
        return Uebergang(aus, ch, rNaht, plan.b1, m, absenkung, a.fehltreffer + b.fehltreffer)
    }

    /** Ein Abtastwert von [q] an der gebrochenen Laufstelle [u]; ganze Stellen werden direkt gelesen. */
    fun abtasten(q: Quelle, u: Double, kanal: Int): Float {
        val r0 = floor(u).toLong()
        val nu = u - r0
        // The sinc is 1 at offset 0 and 0 at other integers, so a direct read matches what the
        // kernel would give.
        if (nu == 0.0) return q.wert(r0, kanal)
        var summe = 0f
        // For 0 < nu < 1, k = -15..16 yields 32 taus nu - k, all inside (-16, 16).
        for (k in -(H - 1)..H) {
            val g = gewicht(nu - k)
            if (g != 0f) summe += g * q.wert(r0 + k, kanal)
        }
        return summe
    }

    /** Rundet auf 16 Bit und begrenzt auf den gültigen Bereich. */
    private fun kurz(x: Float): Short =
        (x * 32768f).roundToInt().coerceIn(-32768, 32767).toShort()

    /**
     * fensterFrames is the mixed frame count m, without vorlauf and nachlauf.
     */
    class Uebergang(
        val pcm: ShortArray,
        val kanaele: Int,
        /** Raster von A, bei dem der Übergang beginnt. */
        val rStartA: Long,
        val b1: Long,
        val fensterFrames: Int,
        /** Bruchteil, um den der Übergang leise ist (0 = keiner nötig). */
        val absenkung: Double,
        val fehltreffer: Int,
    ) {
        val frames: Int get() = pcm.size / kanaele
    }
}
