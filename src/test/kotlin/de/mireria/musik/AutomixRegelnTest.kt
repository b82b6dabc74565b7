/*
 * Tests the rules below the automix against MP3 test files. It reads Serato tags and the MP3 frame
 * table, plans a transition between consecutive tracks of a mix (including each refusal), and
 * checks the crossfade levels. `titel` builds a planner track from a file's tags, its frame table,
 * and the mix id and position taken from its name.
 */
package de.mireria.musik

import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Regeln unter dem Automix: Tags, Rahmentabelle, Planung samt Absagen, Pegel. */
class AutomixRegelnTest {
    /**
     * The name holds the position and the mix id: file 1 gives 1 and "123456".
     */
    private fun datei(nr: Int) = File("src/test/resources/mix/${nr}_djstudio_probemix_123456.mp3")
    private fun titel(nr: Int): UebergangsPlaner.Titel {
        val tags = datei(nr).inputStream().use(SeratoTags::lies)!!
        val mp3 = datei(nr).inputStream().use(Mp3Rahmen::lies)!!
        val (platz, mix) = UebergangsPlaner.ausDateiname(datei(nr).name)
        // A track number from the tags wins over the position from the file name.
        return UebergangsPlaner.Titel(tags, mp3, mix, tags.titelNr ?: platz)
    }

    @Test
    fun tagsUndRahmentabelle() {
        val tags = datei(1).inputStream().use(SeratoTags::lies)!!
        // Cue names with their times in milliseconds.
        assertEquals(listOf("C" to 10_000L, "D" to 13_000L, "E" to 14_000L), tags.cues.map { it.name to it.ms })
        assertEquals(120.0, tags.bpm!!, 0.0)
        assertEquals(120.0, tags.raster.single().bpm!!, 0.0)
        assertEquals(1, tags.titelNr)
        assertNotNull(tags.fingerabdruck)

        val mp3 = datei(1).inputStream().use(Mp3Rahmen::lies)!!
        assertEquals(44_100, mp3.abtastrate)
        assertEquals(1, mp3.kanaele)
        assertTrue(mp3.cbr)
        // 16 s zu je 1152 Samples, ohne den Info-Rahmen; die Tabelle zählt jeden Rahmen.
        assertEquals(mp3.rahmenLautKopf, mp3.rahmen)
        // 16 × 44 100 / 1152 ≈ 612.5 frames; the range allows for padding at the ends.
        assertTrue(mp3.rahmen in 612..616)
        // Each frame starts exactly where the previous one ends, so the table has no gaps.
        assertTrue((1 until mp3.rahmen).all { mp3.stellen[it] == mp3.stellen[it - 1] + mp3.laengen[it - 1] })
        assertEquals(1 to "123456", UebergangsPlaner.ausDateiname(datei(1).name))
        // Ohne ID3-Tag beginnt der Strom mit dem ersten Rahmen; kopf liest dessen Info-Kopf mit.
        val roh = datei(1).readBytes()
        // The ID3v2 size uses 7 bits from each of 4 bytes, plus the 10-byte header. For example,
        // bytes 0,0,2,1 give 2·128+1 = 257, so the audio starts at 267.
        val ohneTag = roh.copyOfRange(10 + ((roh[6].toInt() shl 21) or (roh[7].toInt() shl 14) or (roh[8].toInt() shl 7) or roh[9].toInt()), roh.size)
        val kopf = Mp3Rahmen.kopf(ohneTag.inputStream())!!
        assertEquals("Info", kopf.art)
        assertEquals(mp3.rahmenLautKopf, kopf.rahmenLautKopf)
    }

    @Test
    fun kaputteTagsGebenNichts() {
        // Eine Rahmenlänge knapp unter Int.MAX_VALUE reicht über das Tag hinaus.
        val riesig = byteArrayOf(0x7F, -1, -1, -8)
        assertNull(SeratoTags.ausTag("TIT2".toByteArray() + riesig + byteArrayOf(0, 0, 3, 65, 66), 3, 0))
        // A "CUE" entry with that huge length, Base64-encoded after two leading bytes, must give
        // an empty list rather than an error.
        val eintrag = byteArrayOf(1, 1) + "CUE".toByteArray() + byteArrayOf(0) + riesig
        assertEquals(emptyList<SeratoTags.Cue>(), SeratoTags.markers2(byteArrayOf(1, 1) + Base64.getEncoder().encode(eintrag)))
    }

    @Test
    fun planungUndAbsagen() {
        val a = titel(1)
        val b = titel(2)
        // `planen` returns either a `Plan` or a `KeinMix`; here a plan is expected.
        val plan = UebergangsPlaner.planen(a, b) as UebergangsPlaner.Plan
        // Gleiches Raster: kein Tempoangleich, die Blende dauert T2..T3 = 3 s.
        assertEquals(1.0, plan.beta, 1e-9)
        assertEquals("raster", plan.betaQuelle)
        // 3 s at 44 100 Hz gives 132 300.
        assertEquals(3L * 44_100, plan.kA)
        // Allows up to 200 000 below 10 000 000; cue C sits at 10 000 ms.
        assertTrue(plan.endeAUs in 9_800_000L..10_000_000L)
        assertTrue(plan.rNaht < plan.nA0 && plan.nB0 < plan.b1)

        // Swapping the order is refused, because B does not follow A in the mix.
        assertEquals(UebergangsPlaner.KeinMix("B ist nicht der Nachfolger im Mix"), UebergangsPlaner.planen(b, a))
        // Each of the following cases changes one property of an otherwise valid pair and expects
        // its own refusal.
        val anders = UebergangsPlaner.Titel(b.tags, b.mp3.copy(abtastrate = 48_000), b.mixKennung, b.platz)
        assertEquals(UebergangsPlaner.KeinMix("Abtastraten verschieden"), UebergangsPlaner.planen(a, anders))
        val vbr = UebergangsPlaner.Titel(b.tags, b.mp3.copy(art = "Xing"), b.mixKennung, b.platz)
        assertEquals(UebergangsPlaner.KeinMix("keine CBR-Datei"), UebergangsPlaner.planen(a, vbr))
        val ohneOutro = UebergangsPlaner.Titel(b.tags.copy(cues = emptyList()), a.mp3, a.mixKennung, 1)
        assertEquals(UebergangsPlaner.KeinMix("A hat kein Outro"), UebergangsPlaner.planen(ohneOutro, b))
    }

    @Test
    fun pegelDerBlende() {
        // At a quarter of the blend A is still full and B at half; at three quarters it is the
        // other way round; at the end A is silent.
        assertEquals(1.0, UebergangsMischer.pegelA(0.25), 0.0)
        assertEquals(0.5, UebergangsMischer.pegelB(0.25), 1e-9)
        assertEquals(0.5, UebergangsMischer.pegelA(0.75), 1e-9)
        assertEquals(1.0, UebergangsMischer.pegelB(0.75), 0.0)
        assertEquals(0.0, UebergangsMischer.pegelA(1.0), 1e-12)
    }
}
