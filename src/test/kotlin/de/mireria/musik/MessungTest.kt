package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MessungTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun gerateMessungSchreibtBerichtUndWav() {
        dienst = Telefon.mitLeserecht(Telefon.MIX)
        val a = Telefon.starte().get()
        assertTrue(Telefon.warteAuf { Telefon.texte(a).contains("Mix Eins") })
        Telefon.tippe(a, "Menü")
        Telefon.tippe(a, "Verbindungsprotokoll")
        Telefon.tippe(a, "Geräte-Messung für den Rechner anlegen")
        val bericht = { Protokoll.von(a).zeilen.value.firstOrNull { it.text.startsWith("Geräte-Messung") }?.text }
        assertTrue(Telefon.warteAuf(60_000) { bericht() != null })
        val text = bericht()!!
        // Der Übergang lief ohne Zeitlücke durch; die Aufnahme liegt als WAV vor.
        assertTrue(text, text.contains("gemischt 1, Notschnitte 0"))
        assertTrue(text, text.contains("Zeitlücken: 0"))
        val wav = File(Regex("Aufnahme: (.+)").find(text)!!.groupValues[1])
        assertTrue(text, wav.length() > 44 && String(wav.readBytes().copyOf(4)) == "RIFF")
        assertTrue(Telefon.texte(a).toString(), Telefon.texte(a).any { it.contains("Geräte-Messung: „Mix Eins“ → „Mix Zwei“") })
    }
}
