/*
 * Stand-in for the phone's MediaStore (authority "media") under Robolectric: it lists the audio
 * files of one folder with the tags read from them (mp3agic), answers the file table with the
 * folder's M3U lists, and opens each row's file for playback.
 */
package de.mireria.musik.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.mpatric.mp3agic.Mp3File
import java.io.File
import java.io.FileNotFoundException

class MedienSpeicher : ContentProvider() {

    /** Eine Zeile der Audiotabelle. */
    private class Zeile(val id: Long, val datei: File, val werte: Map<String, Any?>)

    override fun onCreate() = true

    private fun zeilen(): List<Zeile> = dateien().mapIndexedNotNull { i, f ->
        if (f.extension.lowercase() !in AUDIO) return@mapIndexedNotNull null
        val mp3 = runCatching { Mp3File(f) }.getOrNull()
        val v2 = mp3?.id3v2Tag
        val v1 = mp3?.id3v1Tag
        val album = v2?.album ?: v1?.album
        Zeile(
            i + 1L, f,
            mapOf(
                MediaStore.Audio.Media.TITLE to (v2?.title ?: v1?.title ?: f.nameWithoutExtension),
                MediaStore.Audio.Media.ARTIST to (v2?.artist ?: v1?.artist ?: "<unknown>"),
                MediaStore.Audio.Media.ALBUM to (album ?: f.parentFile?.name),
                MediaStore.Audio.Media.ALBUM_ID to ((album ?: f.parent).hashCode().toLong() and 0xffffffffL),
                MediaStore.Audio.Media.DURATION to (mp3?.lengthInMilliseconds ?: 0L),
                MediaStore.Audio.Media.TRACK to ((v2?.track ?: v1?.track)?.substringBefore('/')?.trim()?.toIntOrNull() ?: 0),
                MediaStore.Audio.Media.IS_MUSIC to 1,
            ),
        )
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val teile = uri.pathSegments
        return when {
            teile.takeLast(2) == listOf("audio", "media") -> {
                val spalten = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)
                var liste = zeilen()
                if (sortOrder?.startsWith(MediaStore.Audio.Media.TITLE) == true) {
                    liste = liste.sortedBy { it.werte[MediaStore.Audio.Media.TITLE].toString().lowercase() }
                }
                MatrixCursor(spalten).apply {
                    liste.forEach { z -> addRow(spalten.map { wert(z.id, z.datei, it) ?: z.werte[it] }) }
                }
            }
            teile.getOrNull(1) == "file" -> {
                // Ohne Kennung alle Listen, mit Kennung genau diese Datei.
                val nur = teile.getOrNull(2)?.toLongOrNull()
                val spalten = projection ?: arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA)
                MatrixCursor(spalten).apply {
                    dateien().forEachIndexed { i, f ->
                        val passt = if (nur != null) nur == i + 1L else f.extension.lowercase() in LISTEN
                        if (passt) addRow(spalten.map { wert(i + 1L, f, it) })
                    }
                }
            }
            else -> MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns._ID))
        }
    }

    /** Die Spalten, die jede Tabelle aus der Datei selbst kennt. */
    private fun wert(id: Long, f: File, spalte: String): Any? = when (spalte) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.DATA -> f.absolutePath
        MediaStore.MediaColumns.DISPLAY_NAME -> f.name
        MediaStore.MediaColumns.SIZE -> f.length()
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull() ?: throw FileNotFoundException(uri.toString())
        val datei = dateien().getOrNull((id - 1).toInt()) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Der Ordner, dessen Dateien die Tabelle bilden. */
        @Volatile
        var ordner: File? = null

        /** Alle Dateien des Ordners, nach Pfad geordnet; die Kennung ist die Stelle ab 1. */
        private fun dateien(): List<File> =
            ordner?.walkTopDown()?.filter { it.isFile }?.sortedBy { it.path }?.toList().orEmpty()

        /** Die Adresse einer Datei des Ordners in der Dateitabelle, wie „Öffnen mit“ sie weitergibt. */
        fun adresse(datei: File): Uri =
            MediaStore.Files.getContentUri("external", dateien().indexOf(datei).takeIf { it >= 0 }?.plus(1L)
                ?: throw FileNotFoundException(datei.path))

        private val AUDIO = setOf("mp3")
        private val LISTEN = setOf("m3u", "m3u8")
    }
}
