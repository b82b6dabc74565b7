/*
 * Taps a title inside an album and checks the player state that results. The whole album must
 * become the queue, with the tapped title at index 1 playing and the state READY. The player panel
 * must show "artist – title", Pause and a running time, and the spectrum must have bars above
 * zero.
 */
package de.mireria.musik

import androidx.media3.common.Player
import de.mireria.musik.stubs.Telefon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WiedergabeTest {
    private var dienst: org.robolectric.android.controller.ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun tippAufTitelSpieltIhnImAlbumUndDieZeitLaeuft() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte()
        Telefon.warte(500)
        Telefon.tippe(a.get(), "Alben")
        Telefon.tippe(a.get(), "Beispielalbum")
        Telefon.tippe(a.get(), "Mittag")
        Telefon.warte(2500)

        val c = Telefon.steuerung()
        // Das ganze Album steht in der Warteschlange, gespielt wird der getippte Titel.
        assertEquals(listOf("Morgen", "Mittag"), (0 until c.mediaItemCount).map { c.getMediaItemAt(it).mediaMetadata.title.toString() })
        assertEquals(1, c.currentMediaItemIndex)
        assertTrue(Telefon.warteAuf { c.isPlaying && c.currentPosition > 1000 })
        assertEquals(Player.STATE_READY, c.playbackState)
        // Das Spielerfenster zeigt Titel und laufende Zeit.
        assertTrue(Telefon.texte(a.get()).toString(), Telefon.warteAuf {
            val texte = Telefon.texte(a.get())
            "Die Testband – Mittag" in texte && "Pause" in texte && texte.any { it.matches(Regex("00:0[1-9]")) }
        })
        // Das Spektrum bewegt sich, solange Musik läuft.
        assertTrue(Spektrum.hoehen.any { it > 0f })
        c.release()
    }
}
