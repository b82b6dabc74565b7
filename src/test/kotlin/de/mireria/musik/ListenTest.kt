/*
 * Walks through creating, editing and deleting an own playlist in the activity's UI. Mittag and
 * Morgen are selected and saved as Lieblinge, and the Listen view must show it next to the phone's
 * M3U list Party. Then one entry is removed, the list is renamed and finally deleted, and each
 * result is checked in Wiedergabelisten.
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
class ListenTest {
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
    fun eigeneListeAnlegenBearbeitenUndLesen() {
        val a = Telefon.starte().get()
        Telefon.warte(500)
        // Selection mode lets the following taps mark tracks instead of playing them.
        Telefon.tippe(a, "Auswählen")
        Telefon.tippe(a, "Mittag")
        Telefon.tippe(a, "Morgen")
        Telefon.tippe(a, "Neue Liste")
        Telefon.schreibe(a, "Lieblinge")
        Telefon.tippe(a, "OK")
        Telefon.tippe(a, "Listen")
        val texte = Telefon.texte(a)
        // Die eigene Liste und die M3U-Liste des Telefons.
        assertTrue(texte.toString(), "Lieblinge" in texte && "2 Titel" in texte)
        assertTrue(texte.toString(), "Party" in texte && "2 Titel · vom Telefon · " !in texte)
        Telefon.tippe(a, "Lieblinge")
        // Removes one entry; the path left afterwards shows that Morgen stays.
        Telefon.tippe(a, "Entfernen")
        Telefon.tippe(a, "Umbenennen")
        Telefon.schreibe(a, "Morgens")
        Telefon.tippe(a, "OK")
        val liste = Wiedergabelisten.von(a).eigene().single()
        assertEquals("Morgens", liste.name)
        assertEquals(listOf("$ordner/Beispielalbum/01 Morgen.mp3"), liste.pfade)
        // Two taps on Löschen are needed before the list is gone.
        Telefon.tippe(a, "Löschen")
        Telefon.tippe(a, "Löschen")
        assertEquals(emptyList<Wiedergabeliste>(), Wiedergabelisten.von(a).eigene())
    }
}
