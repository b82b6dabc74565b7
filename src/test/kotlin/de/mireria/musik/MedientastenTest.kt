package de.mireria.musik

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MedientastenTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun nachDemBeendenWecktKeineTasteDieApp() {
        dienst = Telefon.mitLeserecht()
        val aktivitaet = Telefon.starte()
        val a = aktivitaet.get()
        Telefon.warte(500)
        Telefon.tippe(a, "Morgen")
        var c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying && c.currentPosition > 1000 })
        c.pause()
        Telefon.warte(300)
        c.release()
        aktivitaet.pause().stop().destroy()
        dienst?.destroy()

        // App geschlossen, nicht beendet: die Taste startet den Dienst, und er setzt den Verlauf fort.
        val taste = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        shadowOf(Telefon.app).clearStartedServices()
        Tastenempfaenger().onReceive(a, taste)
        val start = shadowOf(Telefon.app).nextStartedService
        assertTrue(Protokoll.von(a).zeilen.value.first().text.toString(), start.getBooleanExtra(Medientasten.GEPRUEFT, false))
        dienst = Telefon.dienst().also { it.withIntent(start).startCommand(0, 1) }
        c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        assertEquals("Morgen", c.mediaMetadata.title.toString())
        assertFalse(Medientasten.istBeendet(a))

        c.sendCustomCommand(BEFEHL_BEENDEN, Bundle.EMPTY)
        assertTrue(Telefon.warteAuf { Medientasten.istBeendet(a) && c.mediaItemCount == 0 })
        // Nach dem Beenden lehnt der Empfänger ab und schreibt es auf.
        Tastenempfaenger().onReceive(a, Intent(taste))
        assertTrue(Protokoll.von(a).zeilen.value.first().text.toString(),
            Protokoll.von(a).zeilen.value.first().text == "Medientaste „Play“ von unbekannt, App lief nicht → nicht beachtet (Player war beendet)")
        c.release()
    }

    @Test
    fun welcheTastenAnstossenDuerfen() {
        assertTrue(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PLAY, laeuft = false, duerfenStarten = false))
        assertFalse(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PLAY, laeuft = true, duerfenStarten = false))
        assertFalse(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PAUSE, laeuft = false, duerfenStarten = false))
        assertTrue(Medientasten.nachgeschoben(KeyEvent.KEYCODE_MEDIA_PLAY, 4_999))
        assertFalse(Medientasten.nachgeschoben(KeyEvent.KEYCODE_MEDIA_PLAY, 5_000))
    }
}
