/*
 * For one sample rate, builds bell filters only for bands with gain and converts the preamp to a
 * linear factor.
 */
package de.mireria.musik

import kotlin.math.pow

/**
 * Die Glockenfilter-Kette zu einer EQ-Einstellung für eine Abtastrate.
 */
class EqKette(e: EqEinstellung, abtastrate: Int) {
    val flach: Boolean = e.flach
    val glocken: Array<Glocke>
    val verstaerkung: Float

    init {
        // Bänder nahe der Nyquist-Frequenz und ohne Verstärkung entfallen
        glocken = Klang.FREQUENZEN.indices
            .filter { Klang.FREQUENZEN[it] < abtastrate * 0.45f && e.baender[it] != 0f }
            .map { Glocke(Klang.FREQUENZEN[it], abtastrate, e.baender[it]) }
            .toTypedArray()
        // This converts decibels to amplitude, so 6 dB gives about 2.0.
        verstaerkung = 10.0.pow((e.vorverstaerkung / 20f).toDouble()).toFloat()
    }
}
