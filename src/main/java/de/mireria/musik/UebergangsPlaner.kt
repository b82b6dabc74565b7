/*
 * Plans a crossfade between two consecutive MP3 titles of a mix, aligned to frame boundaries.
 * planen first rejects pairs with differing sample rate or channel count, non-CBR files, frames
 * other than 1152 samples, or mismatched mix position or mix id. It then reads each title's cue
 * set through satz, derives the tempo ratio beta in tempo, and shifts B's intro to match A's beat
 * phase. Finally it converts the cue seconds into sample positions, frame indices and microsecond
 * times. The result is either a KeinMix carrying a reason or a Plan; beat times come from each
 * Titel's grid through the lazy schlaege.
 */
package de.mireria.musik

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Plant den Übergang zwischen zwei MP3-Titeln eines Mixes auf Rahmengrenzen:
 * A bis zum Ende seiner Blende (T2..T3/T4), B ab seinem Intro.
 */
object UebergangsPlaner {

    const val DECODER_DELAY = 529
    private const val SINC_RAND = 64  // Randzuschlag in Samples um die Dekodierbereiche
    private const val NACHLAUF = 2048 // Samples hinter dem Ende der B-Blende

    /** Cuenamen je Mix-Stelle: ungerade j B/C/D/E, gerade j A/F/G/H. */
    fun buchstaben(j: Int): String = if (j % 2 == 1) "BCDE" else "AFGH"

    /**
     * Maps letter positions 1..4 to cue seconds. For example, with j=3 the set is "BCDE", so cue
     * "D" at 2500 ms becomes 3 to 2.5. An empty name makes indexOf return 0, but the length check
     * drops it. If a letter appears twice, toMap keeps the later cue.
     */
    fun satz(t: Titel, j: Int): Map<Int, Double> {
        val bst = buchstaben(j)
        // Nur einstellige Cuenamen zählen; Schlüssel ist die Position im Buchstabensatz (1..4).
        return t.tags.cues
            .mapNotNull { c -> bst.indexOf(c.name).takeIf { it >= 0 && c.name.length == 1 }?.let { (it + 1) to c.ms / 1000.0 } }
            .toMap()
    }

    // ---- Plan ----------------------------------------------------------------------

    sealed interface Ergebnis
    data class KeinMix(val grund: String) : Ergebnis

    class Titel(
        val tags: SeratoTags.Daten,
        val mp3: Mp3Rahmen.Info,
        val mixKennung: String?,
        val platz: Int?,
    ) {
        val sr: Int get() = mp3.abtastrate

        /** Encoder-Delay der Datei plus Dekoder-Verzögerung, in Samples. */
        fun v(dekoderVerzoegerung: Int): Int =
            (mp3.encoderDelay ?: 0) + dekoderVerzoegerung

        /**
         * Counts only the playable samples. For example, 1000 frames × 1152 = 1,152,000, minus 576
         * delay and 1000 padding, gives 1,150,424 samples; at 44100 Hz that is about 26.09 s.
         */
        val dauerS: Double
            get() {
                val gesamt = mp3.rahmen.toLong() * mp3.samplesJeRahmen - (mp3.encoderDelay ?: 0)
                return (gesamt - (mp3.encoderPadding ?: 0)).toDouble() / sr
            }

        /**
         * Built once, on first access. It stays empty when the grid is empty or the duration is
         * not finite.
         */
        val schlaege: DoubleArray by lazy { schlaegeAus(tags.raster, dauerS) }
    }

    /** Schnittplan: Positionen in Samples bzw. Rahmen, Zeiten in Mikrosekunden. */
    data class Plan(
        val sr: Int, val kanaele: Int, val f: Int,
        val beta: Double, val betaQuelle: String, val phaseMs: Double,
        val nA0: Long, val kA: Long, val nB0: Long, val kB: Long,
        val rEndA: Long, val rNaht: Long, val kEndA: Int, val endeAUs: Long,
        val k0B: Int, val startBUs: Long, val b1: Long,
        val dekodiereA: IntRange, val dekodiereB: IntRange,
    ) : Ergebnis {
        val nA3 get() = nA0 + kA
        val nB3 get() = nB0 + kB
    }

    fun planen(a: Titel, b: Titel, dekoderVerzoegerung: Int = 0): Ergebnis {
        if (a.sr != b.sr) return KeinMix("Abtastraten verschieden")
        if (a.mp3.kanaele != b.mp3.kanaele) return KeinMix("Kanalzahl verschieden")
        if (!a.mp3.cbr || !b.mp3.cbr) return KeinMix("keine CBR-Datei")
        if (a.mp3.samplesJeRahmen != AutomixSenke.F || b.mp3.samplesJeRahmen != AutomixSenke.F)
            return KeinMix("kein MPEG-1 Layer III")
        val portA = a.platz ?: return KeinMix("A hat keine Mix-Stelle")
        // B's mix position is optional; it is checked only when present.
        val portB = b.platz
        if (portB != null && portB != portA + 1) return KeinMix("B ist nicht der Nachfolger im Mix")
        if (a.mixKennung != null && b.mixKennung != null && a.mixKennung != b.mixKennung)
            return KeinMix("verschiedene Mixe")

        // --- Blende von A: ab T2 (sonst T1) bis T3, ersatzweise Mitte T2..T4 -------
        val satzA = satz(a, portA); val satzB = satz(b, portA)
        // B's cues are read with A's letter set (portA), so A's outro and B's intro use the same
        // mix position.
        val outroA = satzA[2] ?: satzA[1] ?: return KeinMix("A hat kein Outro")
        val introB = satzB[2] ?: satzB[1] ?: return KeinMix("B hat kein Intro")
        val t4 = satzA[4]
        // If T3 is missing, the fade ends halfway from outro to T4. For example, outro 100 s and
        // T4 116 s give 108 s.
        val blendeEnde = satzA[3] ?: (t4?.let { outroA + (it - outroA) / 2 })
            ?: return KeinMix("A hat kein T3/T4")
        if (blendeEnde - outroA !in 0.5..30.0) return KeinMix("Blende unplausibel lang (${blendeEnde - outroA} s)")
        if (outroA > a.dauerS - 1.0 || blendeEnde > a.dauerS + 0.5) return KeinMix("Outro liegt hinter dem Titelende")

        // --- Tempo-Angleich --------------------------------------------------------
        val (beta, quelle) = tempo(a, b, satzA, satzB, outroA, introB)
        if (beta !in 0.89..1.12) return KeinMix("Tempo zu verschieden (beta=$beta)")

        // --- Phasenausrichtung: Mix-Stelle von B auf A einrasten -------------------
        // Nur wenn beide Titel Schlagraster haben und die Abweichung höchstens 40 ms beträgt.
        val phase = if (a.schlaege.isEmpty() || b.schlaege.isEmpty()) 0.0 else {
            // Measures each cue's offset from its nearest beat. For example, outro 100.010 with
            // beat 100.000 gives +10 ms (at beta 1); intro 30.000 with beat 30.005 gives −5 ms; so
            // roh is 0.015 s and B's intro moves 15 ms later.
            val raA = naechster(a.schlaege, outroA)
            val raB = naechster(b.schlaege, introB)
            val roh = (outroA - raA) * beta - (introB - raB)
            if (abs(roh) <= 0.04) roh else 0.0
        }
        val introBKorr = introB + phase
        if (introBKorr < -0.5) return KeinMix("Intro beginnt vor dem Titel")

        // --- Schnittpunkte in Samples und Rahmen -------------------------------------
        val sr = a.sr; val f = a.mp3.samplesJeRahmen
        val vA = a.v(dekoderVerzoegerung)
        val vB = b.v(dekoderVerzoegerung)
        // Converts to sample positions that include the delay. For example, 100 s at 44100 Hz with
        // vA 1105 gives 4,411,105.
        val nA0 = (outroA * sr).roundToLong() + vA
        val nA3 = (blendeEnde * sr).roundToLong() + vA
        val kA = nA3 - nA0
        // B-Intro mit beta auf die Länge der A-Blende gestreckt
        val nB0 = (introBKorr * sr).roundToLong() + vB
        // B covers the same fade scaled by beta, so kA of 441,000 at beta 0.96 becomes 423,360.
        val kB = (kA * beta).roundToLong()
        val b1 = nB0 + kB + NACHLAUF

        // At least 2 s of B must remain after b1.
        if (b1.toDouble() / sr + 2 > b.dauerS) return KeinMix("Intro reicht bis ans Titelende")
        // Bis zur nächsten Mix-Stelle von B müssen mindestens 15 s bleiben
        val kMix = satz(b, portA + 1)
        val naechsteStelleB = kMix[2] ?: kMix[1]
        // Subtracting vB returns b1 to file seconds, the same scale as the cue values.
        if (naechsteStelleB != null && naechsteStelleB - (b1 - vB).toDouble() / sr < 15.0)
            return KeinMix("Bis zum naechsten Uebergang bleibt zu wenig Zeit")

        // A endet drei Rahmen vor dem Rahmen von nA0; B beginnt drei Rahmen vor nB0 - SINC_RAND.
        val kEndA = floor(nA0.toDouble() / f).toInt() - 3
        if (kEndA < 10) return KeinMix("Outro zu weit vorn")
        val rEndA = (kEndA + 1L) * f
        val rNaht = rEndA - f
        // Gives the time of the middle of frame kEndA, (k+0.5)·f/sr, using Long arithmetic. For
        // 3826 this is 7653·1152·10⁶ / 88200 ≈ 99,957,551 µs.
        val endeAUs = (kEndA * 2L + 1L) * f * 1_000_000L / (sr * 2L)
        val k0B = (floor((nB0 - SINC_RAND).toDouble() / f).toInt() - 3).coerceAtLeast(0)
        // For k0B > 0, this is the middle of frame k0B−1, (k0B−0.5)·f/sr.
        val startBUs = if (k0B == 0) 0L
                       else f * (k0B * 2L - 1L) * 1_000_000L / (sr * 2L)
        // Zu dekodierende Rahmenbereiche, mit Rand um die Schnittstellen
        val zoneA = (kEndA - 8).coerceAtLeast(0)..(ceil((nA3 + SINC_RAND).toDouble() / f).toInt() + 1).coerceAtMost(a.mp3.rahmen - 1)
        val zoneB = k0B..(ceil((b1 + SINC_RAND).toDouble() / f).toInt() + 1).coerceAtMost(b.mp3.rahmen - 1)

        // The phase shift is stored in milliseconds.
        return Plan(sr, a.mp3.kanaele, f, beta, quelle, phase * 1000.0,
            nA0, kA, nB0, kB, rEndA, rNaht, kEndA, endeAUs, k0B, startBUs, b1, zoneA, zoneB)
    }

    // ---- Tempo / Raster --------------------------------------------------------------

    private fun tempo(a: Titel, b: Titel, sA: Map<Int, Double>, sB: Map<Int, Double>, a2: Double, b2: Double): Pair<Double, String> {
        // Tempoverhältnis bevorzugt aus den Schlagrastern, sonst aus Cue-Spannen oder BPM.
        val aEnde = sA[4] ?: sA[3] ?: (a2 + 8)
        // B's window starts at its first cue, else at the intro. Both windows end at T4, else T3,
        // else eight seconds after the start.
        val bAnf = sB[1] ?: b2
        val bEnde = sB[4] ?: sB[3] ?: (b2 + 8)
        val stA = steigung(a.schlaege, a2, aEnde)
        val stB = steigung(b.schlaege, bAnf, bEnde)
        // Divides seconds per beat, B by A. For example, 0.48 / 0.5 gives beta 0.96, which
        // shortens B's part so it spans as many beats as A's fade.
        if (stA != null && stB != null) return (stB / stA) to "raster"

        // Cue-Spannen T2→T3/T4 als Rückfall
        val spA = spanne(sA); val spB = spanne(sB)
        val bpmA = a.tags.bpm?.toDouble(); val bpmB = b.tags.bpm?.toDouble()
        // The cue-span ratio is used only if it agrees with the BPM ratio within 25 %.
        if (spA > 0 && spB > 0 && bpmA != null && bpmB != null &&
            abs(bpmB * spB / (bpmA * spA) - 1) < 0.25) {
            return (spB / spA) to "spannen"
        }
        // Uses the same orientation as the grid case: 120 / 125 BPM gives 0.96.
        if (bpmA != null && bpmB != null) return (bpmA / bpmB) to "bpm"
        return 1.0 to "keins"
    }

    /**
     * Uses T2..T4; otherwise doubles T2..T3, matching the midpoint rule in planen. For example,
     * T2=10 and T3=14 give 8. With no usable span it returns 0.
     */
    private fun spanne(s: Map<Int, Double>): Double {
        val a = s[2] ?: return 0.0
        val b = s[4]
        if (b != null && b > a) return b - a
        s[3]?.let { if (it > a) return 2 * (it - a) }
        return 0.0
    }

    /** Lineare Regression der Schlagzeiten über den Schlagindex: Sekunden je Schlag. */
    internal fun steigung(schlaege: DoubleArray, von: Double, bis: Double): Double? {
        // The window is widened by 50 ms on both sides so beats at its edges still count.
        val slice = schlaege.filter { it in (von - 0.05)..(bis + 0.05) }
        val n = slice.size
        // Fewer than eight beats yields null, which makes tempo fall back to spans or BPM.
        if (n < 8) return null
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0
        slice.forEachIndexed { i, t ->
            sx += i; sy += t; sxx += i.toDouble() * i; sxy += i * t
        }
        // Least-squares slope (n·Σxy − Σx·Σy)/(n·Σx² − (Σx)²), with x the index within the slice.
        // Beats 0.5 s apart give 0.5.
        val cxx = n * sxx - sx * sx
        return if (cxx == 0.0) null else (n * sxy - sx * sy) / cxx
    }

    internal fun naechster(schlaege: DoubleArray, t: Double): Double {
        // The binary search needs an ascending array. An exact hit returns at once; otherwise this
        // yields the insertion point.
        val i = schlaege.binarySearch(t).let { if (it >= 0) return schlaege[it] else -it - 1 }
        val lo = if (i > 0) schlaege[i - 1] else Double.NEGATIVE_INFINITY
        val hi = if (i < schlaege.size) schlaege[i] else Double.POSITIVE_INFINITY
        // On a tie, the earlier beat wins. planen calls this only with non-empty arrays.
        return if (t - lo <= hi - t) lo else hi
    }

    /**
     * Beat-Raster (sek, bpm, beats_bis_naechste) in eine Liste von Schlagzeiten
     * in Sekunden, höchstens 20 000 Einträge.
     *
     * Eine letzte Marke ohne BPM oder mit BPM außerhalb von [20..400] beendet das
     * Raster dort. Nicht-finite Werte werden übergangen.
     */
    internal fun schlaegeAus(raster: List<SeratoTags.Rastermarke>, dauerS: Double): DoubleArray {
        // The check abs(x) <= MAX_VALUE is false for NaN and infinities.
        if (raster.isEmpty() || !(abs(dauerS) <= Double.MAX_VALUE)) return DoubleArray(0)
        val grenze = 20_000
        val aus = ArrayList<Double>()
        for ((k, m) in raster.withIndex()) {
            if (aus.size >= grenze) break
            if (!(abs(m.sekunden) <= Double.MAX_VALUE)) continue
            // Markers more than 10 s outside the title are skipped.
            if (m.sekunden !in -10.0..(dauerS + 10)) continue
            if (k < raster.lastIndex) {
                val n = m.beatsBisNaechste ?: 0
                val antwort = raster[k + 1].sekunden
                if (n <= 0 || n > 4096 || !(abs(antwort) <= Double.MAX_VALUE) || antwort <= m.sekunden) continue
                // For example, a marker at 1.0 s, the next at 9.0 s and n=16 give dt 0.5 s. Only
                // dt from 0.15 to 3.0 s is accepted.
                val dt = (antwort - m.sekunden) / n
                if (dt < 0.15 || dt > 3.0) continue
                // Times run from the marker up to, but not including, the next marker; that marker
                // then adds its own times.
                for (i in 0 until n.coerceAtMost(grenze - aus.size)) aus.add(m.sekunden + i * dt)
            } else {
                // Ende der Serato-Daten: restliche Schlaege aus letztem BPM
                val bpm = m.bpm ?: break
                if (!(abs(bpm) <= Double.MAX_VALUE) || bpm !in 20.0..400.0) break
                val dt = 60.0 / bpm
                var t = m.sekunden
                // Continues until one beat past the end, for example every 0.5 s at 120 BPM.
                while (t <= dauerS + dt && aus.size < grenze) { aus.add(t); t += dt }
            }
        }
        return aus.toDoubleArray()
    }

    /** DJ-Studio-Dateinamen: `<Platz>_djstudio_..._<mindestens 6 Ziffern>.mp3` */
    fun ausDateiname(name: String): Pair<Int?, String?> {
        val m = Regex("""^(\d+)_djstudio_.*_(\d{6,})\.mp3$""", RegexOption.IGNORE_CASE).find(name)
            ?: return null to null
        // For example, "12_djstudio_x_1234567.mp3" gives 12 to "1234567". A position too large for
        // Int becomes null.
        return m.groupValues[1].toIntOrNull() to m.groupValues[2]
    }
}
