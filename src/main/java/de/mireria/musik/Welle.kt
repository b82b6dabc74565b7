/*
 * Stores one value per 1/40 second for a track and maps a playback time to a value scaled by
 * hoechster. hoechster, stand and fertig are volatile, so writes from one thread are visible to
 * readers on others. The factory builds an already complete instance.
 */
package de.mireria.musik

/**
 * Werteverlauf eines Titels mit 40 Werten je Sekunde, um [versatzS] Sekunden verschoben.
 * Werte unter 0 bezeichnen Stille; [hoechster] normiert die Darstellung.
 */
class Welle(val werte: FloatArray, val versatzS: Double) {
    @Volatile var hoechster = 0f

    @Volatile var stand = 0

    @Volatile var fertig = false

    /** Normierter Wert zur Musikzeit in Sekunden; -1 bei Stille, 0 außerhalb der Werte. */
    fun wert(musikzeit: Double): Float {
        // Music time 2.0 s with versatzS 0.5 gives index 100; toInt truncates toward zero, so
        // -0.01 s still maps to index 0.
        val takt = ((musikzeit + versatzS) * 40).toInt()
        if (takt !in werte.indices) return 0f
        val v = werte[takt]
        if (v < 0f) return -1f // Stille
        val max = hoechster
        return if (max > 0f) (v / max).coerceAtMost(1f) else 0f
    }

    companion object {
        /** Fertige Welle aus bereits berechneten Werten. */
        fun fertig(werte: FloatArray, versatzS: Double): Welle {
            val welle = Welle(werte, versatzS)
            val max = werte.maxOrNull()
            // An empty array or one with no positive value gets 1, so wert never divides by zero.
            welle.hoechster = if (max != null && max > 0f) max else 1f
            welle.fertig = true
            return welle
        }
    }
}
