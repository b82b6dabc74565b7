/*
 * Drives the connection log through the screen: once a title shows, it opens the log from the menu
 * and expects a line ending in "Verbunden: Diese App". It then shares the log and checks the text
 * that was sent. Last, it clears the log and checks both the shown texts and
 * Protokoll.von(a).zeilen.
 */
package de.mireria.musik

import android.content.Intent
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ProtokollTest {
    /**
     * Nullable so that ende can destroy the service even when the test fails before assigning it.
     */
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun protokollZeigtTeiltUndLeert() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        assertTrue(Telefon.warteAuf { Telefon.texte(a).contains("Morgen") })
        Telefon.tippe(a, "Menü")
        Telefon.tippe(a, "Verbindungsprotokoll")
        // Der Bildschirm hat sich mit dem Dienst verbunden; das steht im Protokoll.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { Telefon.texte(a).any { it.endsWith("Verbunden: Diese App") } })

        Telefon.tippe(a, "Protokoll teilen")
        // The shared text sits in an intent inside the EXTRA_INTENT of the started activity's
        // intent; the !! makes the test fail at once if there is none.
        val teilen = shadowOf(Telefon.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(teilen.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Verbunden: Diese App"))

        Telefon.tippe(a, "Protokoll löschen")
        assertTrue(Telefon.warteAuf { Telefon.texte(a).none { it.contains("Verbunden") } })
        assertTrue(Protokoll.von(a).zeilen.value.isEmpty())
    }
}
