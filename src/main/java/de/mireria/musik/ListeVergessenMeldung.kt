/*
 * Forgets a list on the IO dispatcher and reports only failures, since listeVergessen turns an
 * exception into a failed Result.
 */
package de.mireria.musik

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Vergisst die Liste im Hintergrund und meldet einen Fehler in der Hinweiszeile. */
internal suspend fun listeVergessenMeldung(
    listen: Wiedergabelisten,
    liste: Wiedergabeliste,
    bereich: CoroutineScope,
    hinweis: SnackbarHostState,
) {
    val ergebnis = withContext(Dispatchers.IO) { listeVergessen(listen, liste) }
    // Success shows nothing; an exception without a message is reported by its simple class name,
    // e.g. "Ging nicht: IOException".
    ergebnis.exceptionOrNull()?.let { melde(bereich, hinweis, "Ging nicht: ${it.message ?: it.javaClass.simpleName}") }
}
