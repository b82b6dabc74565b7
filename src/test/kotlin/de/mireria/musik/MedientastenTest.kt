package de.mireria.musik

import android.content.Intent
import android.view.KeyEvent
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MedientastenTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun nachDemBeendenWecktKeineTasteDieApp() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        Telefon.warte(500)
        Telefon.tippe(a, "Morgen")
        val c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        assertFalse(Medientasten.istBeendet(a))

        Telefon.tippe(a, "Beenden")
        assertTrue(Telefon.warteAuf { Medientasten.istBeendet(a) && c.mediaItemCount == 0 })
        // Eine Medientaste bei geschlossener App: der Empfänger lehnt ab und schreibt es auf.
        val taste = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        Tastenempfaenger().onReceive(a, taste)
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
