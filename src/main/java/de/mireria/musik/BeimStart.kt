/*
 * At startup, reads any leftover state on the IO dispatcher, then either asks anew or publishes
 * that state.
 */
package de.mireria.musik

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Beim Start: ist noch ein Stand liegengeblieben, wird er übernommen und auf Überholung
 *  geprüft, sonst wird gefragt. */
suspend fun beimStart(app: Context) {
    val liegt = withContext(Dispatchers.IO) { Aktualisierung.liegengeblieben(app) }
    if (liegt == null) Aktualisierung.frage(app, true, true)
    else {
        Aktualisierung._stand.value = liegt
        // Launched in bereich, so beimStart returns without waiting for the ueberholt check.
        Aktualisierung.bereich.launch { Aktualisierung.ueberholt(app, liegt) }
    }
}
