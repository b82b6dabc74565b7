/*
 * Tests how media key presses are handled by Tastenempfaenger, the running session and the
 * Medientasten rules. The first test plays a track and then closes the activity and the service.
 * It then shows that a Play key restarts the service with the GEPRUEFT extra and resumes the same
 * track, and that after BEFEHL_BEENDEN the receiver refuses and logs why. The second test checks
 * the logged decision for keys sent to a running session, and the third calls the ignore and
 * follow-up rules directly.
 */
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
        // Playback must pass 1000 ms, so there is a position to resume from later.
        assertTrue(Telefon.warteAuf { c.isPlaying && c.currentPosition > 1000 })
        c.pause()
        Telefon.warte(300)
        c.release()
        aktivitaet.pause().stop().destroy()
        dienst?.destroy()

        // App geschlossen, nicht beendet: die Taste startet den Dienst, und er setzt den Verlauf fort.
        val taste = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
        // Cleared so nextStartedService returns the intent sent by the receiver below.
        shadowOf(Telefon.app).clearStartedServices()
        Tastenempfaenger().onReceive(a, taste)
        val start = shadowOf(Telefon.app).nextStartedService
        assertTrue(Protokoll.von(a).zeilen.value.first().text.toString(), start.getBooleanExtra(Medientasten.GEPRUEFT, false))
        // The new service receives that intent through startCommand, then the controller
        // reconnects.
        dienst = Telefon.dienst().also { it.withIntent(start).startCommand(0, 1) }
        c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        assertEquals("Morgen", c.mediaMetadata.title.toString())
        assertFalse(Medientasten.istBeendet(a))

        // Ending the player marks it as ended and empties the queue.
        c.sendCustomCommand(BEFEHL_BEENDEN, Bundle.EMPTY)
        assertTrue(Telefon.warteAuf { Medientasten.istBeendet(a) && c.mediaItemCount == 0 })
        // Nach dem Beenden lehnt der Empfänger ab und schreibt es auf.
        Tastenempfaenger().onReceive(a, Intent(taste))
        // The newest protocol line must give the key, the unknown source and the reason it was
        // refused.
        assertTrue(Protokoll.von(a).zeilen.value.first().text.toString(),
            Protokoll.von(a).zeilen.value.first().text == "Medientaste „Play“ von unbekannt, App lief nicht → nicht beachtet (Player war beendet)")
        c.release()
    }

    @Test
    fun tastenAnDieLaufendeSitzungWerdenGeprueftUndProtokolliert() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        Telefon.warte(500)
        Telefon.tippe(a, "Morgen")
        val c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        fun zuletzt() = Protokoll.von(a).zeilen.value.first().text
        // Line template for the wired headset or device key source; the two %s take the key name
        // and the outcome.
        val von = "Medientaste „%s“ von Kabel-Kopfhörer oder Gerätetaste, App lief → %s"
        Telefon.taste(dienst!!.get(), KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertTrue(Telefon.warteAuf { !c.playWhenReady })
        assertEquals(von.format("Pause", "ausgeführt"), zuletzt())
        // Ein Play gleich nach der Pause ist nachgeschoben.
        Telefon.taste(dienst!!.get(), KeyEvent.KEYCODE_MEDIA_PLAY)
        // Play arrives within the follow-up window after Pause, so it is logged as ignored.
        assertEquals(von.format("Play", "nicht beachtet (kurz nach einer Pause)"), zuletzt())
        // Im Menü abgeschaltet: keine Taste startet die angehaltene Wiedergabe.
        Telefon.tippe(a, "Menü")
        // Turns starting by headset off, so the Play/Pause key below cannot resume playback.
        Telefon.tippe(a, "Start per Kopfhörer")
        Telefon.taste(dienst!!.get(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(von.format("Play/Pause", "nicht beachtet (Start per Kopfhörer ist aus)"), zuletzt())
        Telefon.warte(500)
        assertFalse(c.playWhenReady)
        c.release()
    }

    @Test
    fun welcheTastenAnstossenDuerfen() {
        // Play is ignored only when nothing plays and starting is not allowed; Pause is not
        // ignored even then.
        assertTrue(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PLAY, laeuft = false, duerfenStarten = false))
        assertFalse(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PLAY, laeuft = true, duerfenStarten = false))
        assertFalse(Medientasten.ignorieren(KeyEvent.KEYCODE_MEDIA_PAUSE, laeuft = false, duerfenStarten = false))
        // The window ends below 5000 ms: Play at 4999 counts as a follow-up, at 5000 it does not.
        assertTrue(Medientasten.nachgeschoben(KeyEvent.KEYCODE_MEDIA_PLAY, 4_999))
        assertFalse(Medientasten.nachgeschoben(KeyEvent.KEYCODE_MEDIA_PLAY, 5_000))
    }
}
