/*
 * Runs one import at a time: the mutex makes callers wait their turn, a shared state holds a
 * progress text while the work runs, and the resulting message is passed to melde afterwards.
 */
package de.mireria.musik

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Führt den Import unter der Sperre im Hintergrund aus, zeigt solange „Importiere …" an und
 *  meldet danach das Ergebnis in der Hinweiszeile. */
internal suspend fun importLock(
    einzeln: Mutex,
    arbeit: MutableState<String?>,
    dl: Dialog,
    auswahl: Set<Int>,
    mitSendern: Boolean,
    listen: Wiedergabelisten,
    radio: Radio,
    bereich: CoroutineScope,
    hinweis: SnackbarHostState,
) {
    einzeln.withLock {
        arbeit.value = "Importiere …"
        // The import runs on the IO dispatcher, and withLock keeps the mutex held across this
        // suspension, so a second caller waits until this result has been reported.
        val ergebnis = withContext(Dispatchers.IO) {
            importiereMeldung(dl, auswahl, mitSendern, listen, radio)
        }
        arbeit.value = null
        melde(bereich, hinweis, ergebnis)
    }
}
