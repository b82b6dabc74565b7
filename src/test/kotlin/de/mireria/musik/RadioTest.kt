package de.mireria.musik

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RadioTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun senderSuchenSpielenUndEinEndenderStromWirdBemerkt() {
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        Telefon.warte(500)
        Telefon.tippe(a, Radio.NAME)
        assertTrue(Telefon.texte(a).toString(), listOf("Bundesweit", "Deutschlandfunk", "Bayern").all { it in Telefon.texte(a) })
        // Favoriten lassen sich ordnen: der zweite rückt nach oben.
        val radio = Radio.von(a)
        radio.favoritenDazu(radio.inGruppe("Bayern"))
        Telefon.warte(300)
        Telefon.tippe(a, "Nach oben", 2)
        assertEquals(listOf("BR-Klassik", "Bayern 1"), radio.favoriten.value.map(Sender::name))
        Telefon.schreibe(a, "gibt es nicht")
        Telefon.tippe(a, "Sender suchen")
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "Keine Treffer" in Telefon.texte(a) })
        Telefon.schreibe(a, "jazz")
        Telefon.tippe(a, "Sender suchen")
        assertTrue(Telefon.warteAuf { "Smooth Jazz Berlin" in Telefon.texte(a) })
        val texte = Telefon.texte(a)
        // "jazz" matches both jazz stations regardless of case, but not "Klassik am Morgen".
        assertTrue(texte.toString(), "Jazz Lounge" in texte && "Klassik am Morgen" !in texte)
        Telefon.tippe(a, "Jazz Lounge")

        val c = Telefon.steuerung()
        assertTrue(Telefon.warteAuf { c.isPlaying })
        assertEquals(RadioKennung.sender(RadioKennung.SUCHE, "rb:stub-jazzlounge"), c.currentMediaItem?.mediaId)
        assertTrue(Telefon.texte(a).toString(), "Jazz Lounge" in Telefon.texte(a).first { it.contains("Jazz") })
        // The hit that was played is expected as the first entry of the search group.
        assertEquals("Jazz Lounge", Radio.von(a).inGruppe(RadioKennung.SUCHE).first().name)

        // Ein Sender, dessen Strom nach gut 300 KB endet, kommt ins Protokoll.
        Telefon.schreibe(a, "kurzwelle")
        Telefon.tippe(a, "Sender suchen")
        Telefon.warteAuf { "Kurzwelle Ende" in Telefon.texte(a) }
        Telefon.tippe(a, "Kurzwelle Ende")
        assertTrue(Protokoll.von(a).zeilen.value.map { it.text }.toString(), Telefon.warteAuf {
            // The log line quotes the station's media id, built the same way as the id checked
            // above.
            Protokoll.von(a).zeilen.value.any { it.text == "Sender hat den Stream beendet: sender|Suche|rb:stub-ende" }
        })
        c.release()
    }

    @Test
    fun einKurzerStromEndetAuchBeimZweitenOeffnenNormal() {
        // Jedes Öffnen liefert 200 KB ohne bekannte Länge und endet dann: unter der Schwelle.
        val innen = object : DataSource {
            var rest = 0
            override fun open(dataSpec: DataSpec): Long { rest = 200_000; return C.LENGTH_UNSET.toLong() }
            override fun read(buffer: ByteArray, offset: Int, length: Int) =
                if (rest == 0) C.RESULT_END_OF_INPUT else minOf(length, rest).also { rest -= it }
            override fun addTransferListener(transferListener: TransferListener) {}
            override fun getUri(): Uri? = null
            override fun close() {}
        }
        val tote = ArrayList<String>()
        // The callback collects whatever Senderstrom reports as a dead stream.
        val strom = Senderstrom(innen) { tote += it }
        // The fake source ignores the spec; only its key, a search-station id, matters to
        // Senderstrom.
        val spec = DataSpec.Builder().setUri("https://strom.example/kurz").setKey(RadioKennung.sender(RadioKennung.SUCHE, "rb:kurz")).build()
        // Two rounds on one Senderstrom, 400_000 bytes in all, check that the second open does not
        // carry over the first round's count.
        repeat(2) {
            strom.open(spec)
            while (strom.read(ByteArray(65_536), 0, 65_536) != C.RESULT_END_OF_INPUT) Unit
            strom.close()
        }
        assertEquals(emptyList<String>(), tote)
    }
}
