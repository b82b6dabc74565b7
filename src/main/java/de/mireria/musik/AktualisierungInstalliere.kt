/*
 * Installs a downloaded update. It tries a package installer session on the IO dispatcher first,
 * and uses the system installer only when that session throws.
 */
package de.mireria.musik

import android.content.Context
import de.mireria.musik.Aktualisierung.Stand
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installiert über eine Paketinstaller-Sitzung; scheitert diese, über den Systeminstaller. */
internal suspend fun Aktualisierung.installiere(app: Context, datei: File, version: String) {
    runCatching { withContext(Dispatchers.IO) { perSitzung(app, datei) } }
        .onFailure {
            // If both ways fail, the state becomes an error that keeps the file.
            runCatching { perSystemInstaller(app, datei) }
                .onFailure { e ->
                    _stand.value = Stand.Fehler(grund(e, "Installieren ging nicht"), version, datei)
                }
        }
}
