/*
 * Serves the covers that Titelbild paints (content://de.mireria.musik.cover/<name>) from
 * Titelbild.ordner, read-only, so that the notification, a car or another app can show them.
 */
package de.mireria.musik

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** Gibt die gemalten Titelbilder aus dem Cache-Ordner heraus. */
class Titelbildanbieter : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val ordner = Titelbild.ordner(context!!)
        // Nur Dateinamen direkt im Ordner, keine Wege hinaus.
        val datei = uri.lastPathSegment?.let { File(ordner, it) }
            ?.takeIf { it.parentFile == ordner && it.isFile }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
