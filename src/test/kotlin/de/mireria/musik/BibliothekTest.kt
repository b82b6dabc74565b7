/*
 * Tests Bibliothek against the music files under src/test/resources/musik. The checks cover fields
 * and groups read from the MediaStore, finding tracks by path, and word search. Before each test
 * the folder is passed to Telefon.einrichten, read access is granted and the library is refreshed
 * with aktualisiere, so every test starts from a freshly loaded library.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibliothekTest {
    private lateinit var bibliothek: Bibliothek
    /**
     * Made absolute so the expected ordner and path strings match the absolute paths used in the
     * assertions.
     */
    private val ordner = File("src/test/resources/musik").absoluteFile

    @Before
    fun einrichten() {
        Telefon.einrichten(ordner)
        Telefon.erlaubeLesen()
        bibliothek = Bibliothek.von(Telefon.app).apply { aktualisiere() }
    }

    @Test
    fun gruppenUndFelderAusDemMediaStore() {
        val morgen = bibliothek.alle().single { it.titel == "Morgen" }
        assertEquals(1, morgen.spur)
        assertEquals(0, morgen.cd)
        assertEquals("01 Morgen.mp3", morgen.dateiname)
        assertEquals("$ordner/Beispielalbum", morgen.ordner)
        assertEquals(listOf("Beispielalbum" to "Die Testband", "Einzelstücke" to "Anna Probe"),
            bibliothek.alben().map { it.name to it.unterzeile })
        // Artists are sorted by name, and the subtitle counts tracks in singular or plural form.
        assertEquals(listOf("Anna Probe" to "1 Stück", "Die Testband" to "2 Stücke"),
            bibliothek.interpreten().map { it.name to it.unterzeile })
        assertEquals(listOf("Beispielalbum", "Einzeln"), bibliothek.ordner().map { it.name })
    }

    @Test
    fun pfadUndDateinameFindenDasStueck() {
        // An exact path finds the track; the next check shows the fallback used when the folder
        // root differs.
        assertEquals("Morgen", bibliothek.zuPfad("$ordner/Beispielalbum/01 Morgen.mp3")?.titel)
        // Anderer Ordner, aber derselbe Dateiname und dasselbe Pfadende.
        assertEquals("Mittag", bibliothek.zuPfad("/sdcard/Musik/Beispielalbum/02 Mittag.mp3")?.titel)
        // The file name matches no track, so the result is null.
        assertNull(bibliothek.zuPfad("/sdcard/Musik/03 Nacht.mp3"))
    }

    @Test
    fun sucheVerlangtJedesWort() {
        // Every word must match; 'testband m' finds both band tracks, sorted Mittag before Morgen,
        // while 'abend' matches none, so that result is empty.
        assertEquals(listOf("Mittag", "Morgen"), bibliothek.suche("testband m").map { it.titel })
        assertEquals(emptyList<String>(), bibliothek.suche("testband abend").map { it.titel })
        // Akzente zählen beim Sortieren nicht.
        assertEquals("abend", Natuerlich.schluessel("Äbend"))
    }
}
