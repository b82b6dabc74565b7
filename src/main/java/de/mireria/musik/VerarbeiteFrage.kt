/*
 * Fetches the server's version on the IO dispatcher and maps the outcome to a Stand; in the
 * background, failures and empty answers fall back to Ruhe instead of showing an error.
 */
package de.mireria.musik

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Holt die Fassung vom Update-Server und setzt danach den Stand. */
internal suspend fun verarbeiteFrage(app: Context, hintergrund: Boolean) {
    // runCatching turns any thrown failure into a result, so network errors never escape this
    // function; a cancellation is thrown on.
    val ergebnis = runCatching {
        withContext(Dispatchers.IO) { Aktualisierung.holeFassung(Aktualisierung.kennung(app)) }
    }
    ergebnis.exceptionOrNull()?.let { fehler ->
        if (fehler is CancellationException) throw fehler
        if (hintergrund) {
            // Im Hintergrund nach 15 Minuten erneut fragen
            Aktualisierung.zuletztGefragt = SystemClock.elapsedRealtime() - Aktualisierung.ABSTAND_MS + 15 * 60_000L
            Aktualisierung._stand.value = Aktualisierung.Stand.Ruhe
        } else Aktualisierung._stand.value =
            Aktualisierung.Stand.Fehler(Aktualisierung.grund(fehler, "Update-Server nicht erreichbar"))
        // Returning early keeps the success mapping below from overwriting the failure state.
        return
    }
    val fassung = ergebnis.getOrNull()
    // Missing or blank versions are checked first, so istNeuer only ever sees a non-blank version.
    Aktualisierung._stand.value = when {
        fassung == null ->
            if (hintergrund) Aktualisierung.Stand.Ruhe
            else Aktualisierung.Stand.Fehler("Auf dem Update-Server liegt noch keine Fassung.")
        fassung.version.isBlank() ->
            if (hintergrund) Aktualisierung.Stand.Ruhe
            else Aktualisierung.Stand.Fehler("Die Fassung auf dem Server hat keine Versionsnummer.")
        istNeuer(fassung.version, "0.12.1") -> Aktualisierung.Stand.Neu(fassung.version)
        else -> Aktualisierung.Stand.Aktuell
    }
}
