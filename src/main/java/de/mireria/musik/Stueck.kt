/*
 * Holds one song's MediaStore metadata and derives from it the containing folder, a content URI
 * for playback, an album-art URI, and display names that fall back to placeholders when the artist
 * or album is blank.
 */
package de.mireria.musik

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

/**
 * Ein Song, den der Player abspielen kann, mit den Angaben aus MediaStore.
 */
data class Stueck(
    val id: Long,
    val titel: String,
    val kuenstler: String,
    val album: String,
    /** MediaStore-Id des Albums — daraus kommt das Cover-Bild. */
    val albumId: Long,
    val dauerMs: Long,
    val spur: Int,
    val cd: Int,
    /** Dateisystempfad der Audiodatei. */
    val pfad: String,
    val dateiname: String,
) {
    /**
     * The text before the last slash, or empty if the path has none. It is computed once, when the
     * object is built.
     */
    val ordner: String = pfad.substringBeforeLast('/', "")

    /**
     * Built again on each access from the media id.
     */
    val uri: Uri
        get() = ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            id,
        )

    /** Cover-Bild des Albums aus MediaStore. */
    val bildUri: Uri
        get() = ContentUris.withAppendedId(Uri.parse(ALBUMBILD_BASIS), albumId)

    /**
     * ifBlank also catches text made only of whitespace, not just empty text.
     */
    val kuenstlerOderUnbekannt: String
        get() = kuenstler.ifBlank { "Unbekannter Interpret" }

    val albumOderUnbekannt: String
        get() = album.ifBlank { "Unbekanntes Album" }

    private companion object {
        const val ALBUMBILD_BASIS = "content://media/external/audio/albumart"
    }
}
