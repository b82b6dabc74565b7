/*
 * Loads all playlists on the IO dispatcher, then calls meldeAlles and ordneNeu in that order.
 */
package de.mireria.musik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt die Wiedergabelisten im Hintergrund und meldet danach alles neu.
 */
internal suspend fun Musikdienst.listenAktualisieren(code: Int) {
    // Its return value is dropped, and the later calls run only after it completes.
    withContext(Dispatchers.IO) { listen.alle() }
    meldeAlles()
    ordneNeu()
}
