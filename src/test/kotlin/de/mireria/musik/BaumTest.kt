package de.mireria.musik

import android.content.ComponentName
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BaumTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    /** Ein Browser wie der eines Autos; er merkt sich, welche Knoten sich geändert haben. */
    private val geaendert = mutableSetOf<String>()
    private fun browser(): MediaBrowser {
        val app = Telefon.app
        return MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, Musikdienst::class.java)))
            .setListener(object : MediaBrowser.Listener {
                override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
                    geaendert += parentId
                }
            })
            .buildAsync().ergebnis()
    }

    private fun <T> ListenableFuture<T>.ergebnis(): T {
        assertTrue(Telefon.warteAuf { isDone })
        return get()
    }

    @Test
    fun einBrowserGehtDurchDenBaumUndSpielt() {
        dienst = Telefon.mitLeserecht()
        val app = Telefon.app
        val b = browser()
        // Asks for the first page of up to 100 children; value!! fails the test when the result
        // carries no list.
        fun kinder(id: String): List<MediaItem> = b.getChildren(id, 0, 100, null).ergebnis().value!!
        fun titel(liste: List<MediaItem>) = liste.map { it.mediaMetadata.title.toString() }

        val wurzel = b.getLibraryRoot(null).ergebnis().value!!
        assertEquals(listOf("Weiter hören", "Titel", "Alben", "Interpreten", "Ordner", "Listen", "DAB+", "Podcasts"), titel(kinder(wurzel.mediaId)))
        val album = kinder(Baum.ALBEN).single { it.mediaMetadata.title == "Beispielalbum" }
        val stuecke = kinder(album.mediaId)
        assertEquals(listOf("Morgen", "Mittag"), titel(stuecke))

        // Ein Titel aus dem Album spielt im Zusammenhang des Albums.
        b.setMediaItem(stuecke[1])
        b.prepare()
        b.play()
        assertTrue(Telefon.warteAuf { b.isPlaying })
        // Playing the second album track queues both album tracks, with Mittag as the current one.
        assertEquals(2, b.mediaItemCount)
        assertEquals("Mittag", b.mediaMetadata.title.toString())

        // Eine neue eigene Liste erscheint beim Browser, der die Listen abonniert hat.
        b.subscribe(Baum.LISTEN, null).ergebnis()
        // Cleared after subscribing, so only notices caused by the new playlist count.
        geaendert.clear()
        // Builds the playlist from the album items by parsing each media id back to a track number
        // and looking that track up in the library.
        Wiedergabelisten.von(app).anlegen("Unterwegs", stuecke.map { Bibliothek.von(app).stueck(Baum.stueckAus(it.mediaId)!!.nummer)!! })
        assertTrue(Telefon.warteAuf { Baum.LISTEN in geaendert })
        val liste = kinder(Baum.LISTEN).single { it.mediaMetadata.title == "Unterwegs" }
        assertEquals("2 Einträge", liste.mediaMetadata.subtitle.toString())
        assertEquals(listOf("Morgen", "Mittag"), titel(kinder(liste.mediaId)))
        b.release()
    }

    @Test
    fun grenzeDerWurzelUndSeiten() {
        dienst = Telefon.mitLeserecht()
        val app = Telefon.app
        val b = browser()
        // Ein Auto zeigt höchstens vier: drei Gruppen und „Mehr“ mit dem Rest.
        val wurzel = b.getLibraryRoot(LibraryParams.Builder().setExtras(bundleOf(MediaConstants.EXTRAS_KEY_ROOT_CHILDREN_LIMIT to 4)).build()).ergebnis().value!!
        // With a limit of 4, the root shows three groups plus MEHR.
        val oben = b.getChildren(wurzel.mediaId, 0, 100, null).ergebnis().value!!
        assertEquals(listOf(Baum.ZULETZT, Baum.TITEL, Baum.ALBEN, Baum.MEHR), oben.map { it.mediaId })
        // The full root has eight groups, so five remain under MEHR: 8 - 3 = 5.
        assertEquals(5, b.getChildren(Baum.MEHR, 0, 100, null).ergebnis().value!!.size)
        // Seiten: die zweite Seite zu zwei Titeln hält den dritten Titel.
        assertEquals(1, b.getChildren(Baum.TITEL, 1, 2, null).ergebnis().value!!.size)
        // An unknown id comes back as a result with a negative code, not as an exception.
        assertTrue(b.getChildren("gibt|es|nicht", 0, 10, null).ergebnis().resultCode < 0)
        b.release()
    }

    @Test
    fun kennungenUndProtokollzeilen() {
        // The list context itself contains the separator '|', and the id still parses back to a
        // Verweis with the liste: prefix and the same numbers.
        val id = Baum.stueckId(Zusammenhang.liste("eigen:a|b"), 42, 7, weiter = true)
        assertEquals(Baum.Verweis("liste:eigen:a|b", 42, 7, true), Baum.stueckAus(id))
        // Only the first '|' splits a group id, so 'liste|a|b' keeps 'a|b'; an unknown prefix
        // gives null.
        assertEquals("liste" to "a|b", Baum.gruppeAus("liste|a|b"))
        assertEquals(null, Baum.gruppeAus("fremd|x"))
        // wurzelGrenze reads back the limit that wurzelId put into a root id and gives null for
        // ids that are not root ids.
        assertEquals(4, Baum.wurzelGrenze(Baum.wurzelId(4)))
        assertEquals(null, Baum.wurzelGrenze(Baum.ALBEN))
        // The second line holds a tab to check that such text comes back unchanged after kodiere
        // and dekodiere.
        val zeilen = listOf(Protokoll.Zeile(2, "Verbunden: Android Auto"), Protokoll.Zeile(1, "mit\tTab"))
        assertEquals(zeilen, Protokoll.dekodiere(Protokoll.kodiere(zeilen)))
    }
}
