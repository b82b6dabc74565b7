/*
 * Opens a shared M3U file through an ACTION_VIEW intent and checks the import flow. The activity
 * reports how many entries it matched, imports the list as an own playlist named after the file
 * and keeps unmatched entries as missing, which the user can then forget. The library folder, read
 * access and the service are set up before each test, and the service is destroyed after it.
 */
package de.mireria.musik

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import de.mireria.musik.stubs.Telefon
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private val ordner = File("src/test/resources/musik").absoluteFile
    private var dienst: ServiceController<Musikdienst>? = null

    @Before
    fun einrichten() {
        Telefon.einrichten(ordner)
        Telefon.erlaubeLesen()
        dienst = Telefon.dienst()
    }

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun geteilteM3uWirdEigeneListeMitFehlendem() {
        val quelle = MediaStore.Files.getContentUri("external")
        // Finds the MediaStore id of Party.m3u by scanning the _id and _data columns; first throws
        // when no row ends with that name.
        val id = Telefon.app.contentResolver.query(quelle, arrayOf("_id", "_data"), null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to c.getString(1) else null }.first { it.second.endsWith("Party.m3u") }.first
        }
        val a = Telefon.starte(Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(quelle, id))).get()
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "2 von 3 Titeln gefunden" in Telefon.texte(a) })
        Telefon.tippe(a, "Importieren")
        Telefon.warteAuf { Wiedergabelisten.von(a).eigene().isNotEmpty() }
        val liste = Wiedergabelisten.von(a).eigene().single()
        assertEquals("Party", liste.name)
        // Found entries keep their file paths in list order; only the file names are compared.
        assertEquals(listOf("01 Morgen.mp3", "Abend.mp3"), liste.pfade.map { it.substringAfterLast('/') })
        // The one entry without a file, titled Fehlt, is kept in fehlend with its parsed title.
        assertEquals(listOf("Fehlt"), liste.fehlend.map { it.eintrag.titel })

        // Das Fehlende zeigt sich und lässt sich vergessen.
        Telefon.tippe(a, "Listen")
        Telefon.tippe(a, "Party")
        // Opens the missing entries of the list through the text shown for them.
        Telefon.tippe(a, "1 fehlen")
        assertTrue(Telefon.texte(a).toString(), "Niemand - Fehlt" in Telefon.texte(a))
        Telefon.tippe(a, "Vergessen")
        // Waits before checking that the missing list is now empty.
        Telefon.warte(300)
        assertEquals(emptyList<Fehlt>(), Wiedergabelisten.von(a).eigene().single().fehlend)
    }
}
