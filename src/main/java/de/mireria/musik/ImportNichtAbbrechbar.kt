/*
 * Wraps importLock in NonCancellable, so cancelling the caller's coroutine does not stop an import
 * midway; locking, the progress text and the final report all run inside that context.
 */
package de.mireria.musik

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** Führt den Import so aus, dass er nicht abgebrochen werden kann. */
internal suspend fun importNichtAbbrechbar(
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
    // Under NonCancellable, a cancellation of the caller also does not cut short the wait for the
    // mutex.
    withContext(NonCancellable) {
        importLock(
            einzeln,
            arbeit,
            dl,
            auswahl,
            mitSendern,
            listen,
            radio,
            bereich,
            hinweis,
        )
    }
}
