/*
 * Starts the app with sample music but without read permission: the screen must offer "Zugriff
 * erlauben" and no titles. Once reading is allowed and the activity is paused and resumed, the
 * player panel and the sorted titles must appear.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var dienst: org.robolectric.android.controller.ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun ohneLeserechtDerHinweisDanachBibliothekUndSpieler() {
        Telefon.einrichten(Telefon.PROBEN)
        dienst = Telefon.dienst()
        val a = Telefon.starte()
        Telefon.warte(300)
        var texte = Telefon.texte(a.get())
        assertTrue(texte.toString(), "Zugriff erlauben" in texte)
        assertFalse("Morgen" in texte)

        Telefon.erlaubeLesen()
        a.pause().resume()
        // The wait's result is not checked here; the asserts below report what is missing.
        Telefon.warteAuf { Telefon.texte(a.get()).containsAll(listOf("Abspielen", "Äbend")) }
        texte = Telefon.texte(a.get())
        // Verbunden: das Spielerfenster ist da, und die Titel stehen natürlich sortiert darunter.
        assertTrue(texte.toString(), "MUSIK" in texte && "Abspielen" in texte)
        assertTrue(texte.toString(), texte.containsAll(listOf("Äbend", "Mittag")))
        // In a plain code-point order, Ä (U+00C4) comes after M, so this order shows that Ä is
        // sorted like A.
        assertTrue(texte.indexOf("Äbend") < texte.indexOf("Mittag"))
    }
}
