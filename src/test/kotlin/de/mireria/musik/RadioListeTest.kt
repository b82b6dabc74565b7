/*
 * Checks the station list without any screen: groups read from the raw resource, the ids kurzname
 * derives from names, and stations built from plain addresses. It also checks that favourites
 * survive in the "radio" preferences and that a reply from the station directory is parsed into
 * search hits.
 */
package de.mireria.musik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RadioListeTest {
    @Test
    fun senderlisteAusRawRessourceGruppiert() {
        val radio = Radio.von(RuntimeEnvironment.getApplication())
        // The expected order is not alphabetical, since Bayern would come before Bundesweit, so
        // the groups must not be sorted by name.
        assertEquals(listOf("Bundesweit", "Bayern", "Nordrhein-Westfalen"), radio.gruppen)
        assertEquals(listOf("Bayern 1", "BR-Klassik"), radio.inGruppe("Bayern").map(Sender::name))
        assertEquals(listOf("deutschlandfunk", "deutschlandfunk-kultur"), radio.inGruppe("Bundesweit").map(Sender::id))
        assertEquals("DAB+ · Bayern", Radio.beschreibeGruppe("Bayern"))
    }

    @Test
    fun kennungenFavoritenUndSuchtreffer() {
        // Expected slug: lower case, umlauts and ß spelled out as oe/ue/ss, spaces as hyphens and
        // the exclamation mark dropped.
        assertEquals("schoene-gruesse-aus-koeln", Radio.kurzname("Schöne Grüße aus Köln!"))
        val radio = Radio.von(RuntimeEnvironment.getApplication())
        // Aus einer importierten Liste: die Kennung sagt „importiert“, der Name fällt auf den Wirt zurück.
        val importiert = radio.ausAdresse("https://www.strom.example/live", null)
        assertEquals("strom.example", importiert.name)
        assertTrue(RadioKennung.istImport(RadioKennung.sender(RadioKennung.SUCHE, importiert.id)))
        // An address that belongs to a known station yields that station's name, so the given name
        // "x" does not show.
        assertEquals("Deutschlandfunk", radio.ausAdresse("https://sender.radio.example/dlf.mp3", "x").name)
        // Favoriten stehen in der Ablage und kommen so nach einem Neustart wieder.
        assertEquals(1, radio.favoritenDazu(listOf(importiert, importiert)))
        val ablage = RuntimeEnvironment.getApplication().getSharedPreferences("radio", 0).getString("favoriten", null).orEmpty()
        assertEquals(listOf(importiert), Radio.liesSender(ablage))
        radio.favoritUmschalten(importiert)
        assertEquals(emptyList<Sender>(), radio.favoriten.value)
        // Of these hits, u2 differs from u1 only in the case of its name, and u3 has an ftp
        // address.
        val treffer = Radio.liesSuche("""[{"stationuuid":"u1","name":"A","url":"http://a","codec":"AAC","bitrate":128,"countrycode":"DE"},
            {"stationuuid":"u2","name":"a","url":"http://b"},{"stationuuid":"u3","name":"B","url":"ftp://c"}]""")
        // Only u1 is expected back, with the "rb:" prefix on its id and a codec text joined from
        // codec, bitrate and country with " · ".
        assertEquals(listOf("rb:u1" to "AAC · 128 kbit/s · DE"), treffer.map { it.id to it.codec })
    }
}
