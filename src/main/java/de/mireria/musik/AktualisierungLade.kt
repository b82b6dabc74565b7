/*
 * Downloads and checks an update file on the IO dispatcher. The shared state moves through loading
 * progress to ready with the file, or to an error with a reason and the version.
 */
package de.mireria.musik

import android.content.Context
import de.mireria.musik.Aktualisierung.Stand
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Aktualisierung.lade(app: Context, version: String) {
    _stand.value =
        runCatching { withContext(Dispatchers.IO) { ladeUndPruefe(app, version) } }
            .fold(
                onSuccess = { Stand.Bereit(version, it) },
                onFailure = { Stand.Fehler(grund(it, "Herunterladen ging nicht"), version) },
            )
}

/** Lädt die Datei und prüft sie; besteht sie die Prüfung nicht, wird sie gelöscht. */
private fun Aktualisierung.ladeUndPruefe(app: Context, version: String): File {
    val datei = ladeApk(ziel(app), teil(app)) { _stand.value = Stand.Laedt(version, it) }
    // A file that fails the check is deleted, then the check's exception is rethrown to lade.
    runCatching { pruefeDatei(app, datei) }
        .onFailure { datei.delete() }
        .getOrThrow()
    return datei
}
