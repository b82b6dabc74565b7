/*
 * Deletes the downloaded update file and reports whether the deletion worked.
 */
package de.mireria.musik

import android.content.Context

/** Löscht die heruntergeladene Datei und meldet, ob das gelang. */
internal fun Aktualisierung.ueberholtLoeschen(app: Context): Boolean {
    return ziel(app).delete()
}
