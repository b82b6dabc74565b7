/*
 * Runs the podcast lifecycle through the activity: search, subscribe, reload a subscription stored
 * under another title, download an episode, play it to the end, and unsubscribe. Each stage waits
 * for screen text or for state in Podcasts. The last checks show that unsubscribing removes the
 * abo and the downloaded file, while the heard flag stays.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PodcastTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun suchenAbonnierenLadenHoerenAbbestellen() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        Telefon.warte(500)
        Telefon.tippe(a, "Podcasts")
        var texte = Telefon.texte(a)
        assertTrue(texte.toString(), texte.any { it.startsWith("Noch keine Abos") } && "Klassik für alle" in texte)

        Telefon.schreibe(a, "jazz")
        Telefon.warte(300)
        Telefon.tippe(a, "Suchen")
        val gefunden = Telefon.warteAuf { "Jazz am Abend" in Telefon.texte(a) }
        assertTrue(Telefon.texte(a).toString(), gefunden)
        Telefon.tippe(a, "+ Abonnieren")
        assertTrue(Telefon.warteAuf { "✓ Abonniert" in Telefon.texte(a) })
        Telefon.tippe(a, "Suchergebnisse schließen")
        // Mit altem Titel gespeichert: neu geladen gilt, wie der Feed den Podcast jetzt nennt.
        val podcasts = Podcasts.von(a)
        val alt = podcasts.abos.value.single()
        // Waits for episodes of the new abo before replacing it.
        assertTrue(Telefon.warteAuf { podcasts.folgen(alt.id).isNotEmpty() })
        podcasts.abbestellen(alt.id)
        // The copy keeps the id but carries a different title, which reloading must replace with
        // the feed's current title.
        podcasts.abonniere(alt.copy(titel = "Alter Titel"))
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "Alter Titel" in Telefon.texte(a) })
        Telefon.tippe(a, "Alter Titel")
        Telefon.tippe(a, "Folgen neu laden")
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { Telefon.texte(a).containsAll(listOf("Folge 2", "Folge 1")) })
        assertEquals("Jazz am Abend", podcasts.abos.value.single().titel)

        val p = podcasts.abos.value.single()
        val folge = podcasts.folgen(p.id).first()
        Telefon.tippe(a, "Laden für unterwegs")
        Telefon.warteAuf { podcasts.datei(folge) != null }
        // Leaves time for the screen to show the Geladen state after the file exists.
        Telefon.warte(300)
        assertNotNull(podcasts.datei(folge))
        assertTrue(Telefon.texte(a).toString(), "Geladen" in Telefon.texte(a))

        Telefon.tippe(a, "Folge 2")
        val c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        // The media id is built from the podcast id and the episode id by PodcastKennung.folge.
        assertEquals(PodcastKennung.folge(p.id, folge.id), c.currentMediaItem?.mediaId)
        // Am Ende der Folge gilt sie als gehört.
        assertTrue(Telefon.warteAuf(40_000) { podcasts.fortschritt(folge.id)?.gehoert == true })
        c.release()

        // Abbestellen löscht die geladene Datei; was gehört ist, bleibt.
        Telefon.tippe(a, "Abbestellen")
        // The second tap on Abbestellen confirms.
        Telefon.tippe(a, "Abbestellen")
        // The downloaded file is gone, yet the progress record with gehoert stays.
        assertNull(podcasts.datei(folge))
        assertEquals(emptyList<Podcast>(), podcasts.abos.value)
        assertEquals(true, podcasts.fortschritt(folge.id)?.gehoert)
    }
}
