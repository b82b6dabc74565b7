/*
 * Supplies milliseconds since boot, including deep sleep, as a () -> Long singleton.
 */
package de.mireria.musik

import android.os.SystemClock

/**
 * Liefert [SystemClock.elapsedRealtime].
 */
internal object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
