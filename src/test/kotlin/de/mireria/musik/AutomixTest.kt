/*
 * Runs the app end to end under Robolectric to check that automix plans a crossfade between two
 * tracks of the Telefon.MIX data and that the sink carries it out. The test grants read access,
 * opens the activity, switches automix on through the UI and starts the mix. It then polls the
 * session controller, the session extras and the service's sink until each stage is reached. The
 * ServiceController kept in dienst is destroyed after every test, so no service outlives its test.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import android.graphics.BitmapFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AutomixTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun automixBlendetZweiGetaggteTitelIneinander() {
        dienst = Telefon.mitLeserecht(Telefon.MIX)
        val a = Telefon.starte().get()
        Telefon.warte(500)
        val c = Telefon.steuerung()
        Telefon.tippe(a, "AUTOMIX")
        // Automix counts as on only once the session extras report EXTRA_AN; tapping alone is not
        // enough.
        assertTrue(Telefon.warteAuf { c.sessionExtras.getBoolean(Automix.EXTRA_AN) })
        Telefon.tippe(a, "Mix Eins")
        // The sink is read from the running service so its gemischt and notschnitte counters can
        // be checked directly.
        val senke = dienst!!.get().senke
        // Joins all protocol lines into one text, used as the assertion message so a failed wait
        // shows what the app logged.
        val log = { Protokoll.von(a).zeilen.value.joinToString("\n") { it.text.toString() } }
        // Der Übergang ist geplant: A endet am Schnitt, B beginnt am Intro.
        assertTrue(log(), Telefon.warteAuf { c.mediaItemCount == 2 && c.getMediaItemAt(0).clippingConfiguration.endPositionUs > 0 })
        // Die Titel bekommen gemalte Cover, die der Anbieter herausgibt.
        assertTrue(Telefon.warteAuf { c.getMediaItemAt(1).mediaMetadata.artworkUri?.authority == "de.mireria.musik.cover" })
        val cover = c.getMediaItemAt(1).mediaMetadata.artworkUri!!
        assertNotNull(a.contentResolver.openInputStream(cover)!!.use(BitmapFactory::decodeStream))
        // Die Laufwelle zeigt den Mix an.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "Laufende Welle: Mix Eins" in Telefon.texte(a) })
        // Die Senke blendet an der geplanten Stelle über, B spielt weiter, ohne Notschnitt.
        var mischtB = -1L
        // mischtB keeps the largest value of EXTRA_MISCHT_B seen on any poll, so a value that
        // shows up only briefly during the wait is not lost; -1 means none was seen.
        assertTrue(log(), Telefon.warteAuf(60_000) {
            mischtB = maxOf(mischtB, c.sessionExtras.getLong(Automix.EXTRA_MISCHT_B, -1L))
            senke.gemischt == 1
        })
        // The track being mixed in must be the second queue item, identified by the number parsed
        // from its media id.
        assertEquals(Baum.stueckAus(c.getMediaItemAt(1).mediaId)!!.nummer, mischtB)
        assertTrue(log(), Telefon.warteAuf { c.currentMediaItemIndex == 1 })
        assertEquals(log(), 0, senke.notschnitte)
        c.release()
    }
}
