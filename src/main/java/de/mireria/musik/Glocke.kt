/*
 * Computes peaking-filter coefficients from frequency, sample rate, gain in dB and Q, normalised
 * by a0. It then filters one sample per call, with the caller owning the two state floats at the
 * given offset.
 */
package de.mireria.musik

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Ein Peaking-Biquad-Filter nach den Audio-EQ-Cookbook-Formeln. Zustand: zwei Werte je Kanal und Filter. */
class Glocke(frequenz: Float, abtastrate: Int, db: Float, guete: Float = 1.2f) {
    private val b0: Float; private val b1: Float; private val b2: Float
    private val a1: Float; private val a2: Float

    init {
        // The amplitude is 10^(dB/40), so 0 dB gives 1. The numerator and denominator then match,
        // and the filter passes the signal unchanged.
        val a = 10.0.pow(db / 40.0)
        val w0 = 2.0 * PI * frequenz / abtastrate
        val alpha = sin(w0) / (2 * guete)
        val a0 = 1 + alpha / a
        b0 = ((1 + alpha * a) / a0).toFloat()
        b1 = (-2 * cos(w0) / a0).toFloat()
        b2 = ((1 - alpha * a) / a0).toFloat()
        a1 = (-2 * cos(w0) / a0).toFloat()
        a2 = ((1 - alpha / a) / a0).toFloat()
    }

    /** Ein Sample durchrechnen; [z] hält an [o] und [o] + 1 den Zustand, der fortgeschrieben wird. */
    fun schritt(x: Float, z: FloatArray, o: Int): Float {
        // The output uses the first state value. Both values are then rewritten from this input
        // and output for the next sample.
        val y = b0 * x + z[o]
        z[o] = b1 * x - a1 * y + z[o + 1]
        z[o + 1] = b2 * x - a2 * y
        return y
    }
}
