/*
 * Checks the sleep timer in two tests. A 15-minute timer picked on the screen counts down as "Zz
 * mm:ss" and turns the session button icon on. Advancing Robolectric's clock past the timer stops
 * playback, resets the plan to Aus and restores the icon. A custom command with ARG_MINUTEN -1
 * selects TitelEnde, which stops at the end of the title. The second test pins the fade factor,
 * the next step and a plan's round trip through the session extras.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import java.time.Duration
import androidx.core.os.bundleOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SchlafTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun schlaftimerZaehltHerabUndHaeltAn() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        Telefon.warte(500)
        Telefon.tippe(a, "Morgen")
        Telefon.warte(1000)
        Telefon.tippe(a, "Schlaftimer")
        Telefon.tippe(a, "15 Minuten")
        // The pattern accepts 14 or 15 minutes, since a second may already have passed when the
        // texts are read.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { Telefon.texte(a).any { it.matches(Regex("Zz 1[45]:\\d\\d")) } })

        val c = Telefon.steuerung()
        // Playback is confirmed before the clock moves, so the later stop can only come from the
        // timer.
        assertTrue(c.playWhenReady)
        // Der Knopf für Benachrichtigung und Auto zeigt den laufenden Timer.
        assertEquals(R.drawable.ic_schlaf_an, c.mediaButtonPreferences.first { it.sessionCommand == BEFEHL_SCHLAF }.iconResId)
        // Die Uhr vorstellen: kurz vor dem Ende läuft es noch, danach ist angehalten und der Timer aus.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14))
        // Die Anzeige zählt im Sekundentakt selbst weiter.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf(30_000) { Telefon.texte(a).any { it.startsWith("Zz 00:") } })
        // After 14 of the 15 minutes, playback must still be on.
        assertTrue(c.playWhenReady)
        // 61 more seconds puts the clock one second past the timer's end.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        Telefon.warteAuf { !c.playWhenReady }
        assertFalse(c.playWhenReady)
        // The plan is read back from the session extras, that is, as the session publishes it to
        // controllers.
        assertEquals(SchlafPlan.Aus, Einschlafen.planAus(c.sessionExtras))
        assertTrue(Telefon.warteAuf(30_000) { Telefon.texte(a).none { it.startsWith("Zz") } })
        assertEquals(R.drawable.ic_schlaf, c.mediaButtonPreferences.first { it.sessionCommand == BEFEHL_SCHLAF }.iconResId)

        // „Bis Titelende“: am Ende des Titels hält der Spieler an, und der Timer ist aus.
        c.play()
        c.sendCustomCommand(BEFEHL_SCHLAF, bundleOf(Einschlafen.ARG_MINUTEN to -1))
        assertTrue(Telefon.warteAuf { Einschlafen.planAus(c.sessionExtras) == SchlafPlan.TitelEnde })
        val titel = c.currentMediaItemIndex
        // Seeking to 1.5 s before the end lets the title finish well within the wait below.
        c.seekTo(c.duration - 1500)
        assertTrue("${c.currentPosition} ${c.playWhenReady}", Telefon.warteAuf(30_000) { !c.playWhenReady })
        assertTrue(Telefon.warteAuf { Einschlafen.planAus(c.sessionExtras) == SchlafPlan.Aus })
        // The stop counts if the player moved to the next item or stopped within 300 ms of the
        // title's end.
        assertTrue(c.currentMediaItemIndex == titel + 1 || c.currentPosition >= c.duration - 300)
        c.release()
    }

    @Test
    fun ausblendenUndStufen() {
        // Three points of the fade: full volume with 90 s left, a quarter with 30 s left, silence
        // at 0.
        assertEquals(1f, Einschlafen.faktor(90_000), 0f)
        assertEquals(0.25f, Einschlafen.faktor(30_000), 1e-6f)
        assertEquals(0f, Einschlafen.faktor(0), 0f)
        // After step 60, a file's timer reaches ENDE, while a live stream's goes on to 0.
        assertEquals(Einschlafen.ENDE, Einschlafen.naechste(60, live = false))
        assertEquals(0, Einschlafen.naechste(60, live = true))
        assertEquals(SchlafPlan.Bis(1234), Einschlafen.planAus(Einschlafen.extras(SchlafPlan.Bis(1234))))
    }
}
