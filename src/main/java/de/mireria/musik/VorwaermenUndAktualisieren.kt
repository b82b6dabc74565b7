/*
 * Runs vorwaermen on the IO dispatcher, then calls meldeAlles and ordneNeu in that order.
 */
package de.mireria.musik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wärmt im Hintergrund vor und meldet danach alles neu.
 */
internal suspend fun Musikdienst.vorwaermenUndAktualisieren(code: Int) {
    // Suspends until vorwaermen completes, so the later calls run after it.
    withContext(Dispatchers.IO) { vorwaermen() }
    meldeAlles()
    ordneNeu()
}
