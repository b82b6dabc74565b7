/*
 * Plays "Mittag" for more than three seconds, pauses it and reads the entry Verlauf kept. It then
 * destroys the activity and the service and starts both again. The new screen must offer "Weiter:
 * Mittag", and tapping it must resume near the saved position.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WeiterTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun nachDemNeustartGehtEsAnDerGemerktenStelleWeiter() {
        dienst = Telefon.mitLeserecht()
        var aktivitaet = Telefon.starte()
        Telefon.warte(500)
        Telefon.tippe(aktivitaet.get(), "Mittag")
        var c = Telefon.steuerung()
        // The position must pass 3 s, with up to 40 s allowed, so that the saved position is
        // clearly above zero.
        assertTrue("${c.playbackState} ${c.isPlaying} ${c.currentPosition} ${c.currentMediaItem?.mediaId}", Telefon.warteAuf(40_000) { c.currentPosition > 3000 })
        Telefon.tippe(aktivitaet.get(), "Pause")
        Telefon.warte(300)
        // The entry must record the ALLE context and a position above 0.
        val gemerkt = Verlauf.von(Telefon.app).eintraege.value.first()
        assertEquals(Zusammenhang.ALLE, gemerkt.zusammenhang)
        assertTrue(gemerkt.positionMs > 0)
        c.release()

        // Neustart: Dienst und Bildschirm neu; angeboten wird der gemerkte Titel.
        aktivitaet.pause().stop().destroy()
        dienst?.destroy()
        dienst = Telefon.dienst()
        aktivitaet = Telefon.starte()
        assertTrue(Telefon.texte(aktivitaet.get()).toString(), Telefon.warteAuf { "Weiter: Mittag" in Telefon.texte(aktivitaet.get()) })
        Telefon.tippe(aktivitaet.get(), "Weiter: Mittag")
        c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        assertEquals("Mittag", c.mediaMetadata.title.toString())
        // Resuming may land up to 500 ms before the saved position.
        assertTrue("${c.currentPosition}", c.currentPosition >= gemerkt.positionMs - 500)
        c.release()
    }
}
