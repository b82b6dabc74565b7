package de.mireria.musik

import android.net.Uri

/**
 * Die Quelle eines Imports.
 */
sealed interface Eingang {
    /** Eine Liste als Text mit ihrem Namen. */
    data class Text(val text: String, val name: String) : Eingang

    /** Eine Auswahl von Dateien. */
    data class Dateien(val uris: List<Uri>) : Eingang
}
