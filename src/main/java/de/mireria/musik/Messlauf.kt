/*
 * The device measurement run. messlauf picks the first pair of tagged files with a planned
 * transition, plays it with automix from shortly before the cut while MessSenke records what
 * AutomixSenke hands on into the Messbuch, and writes the report and a WAV of the recording into
 * the log. auswertung checks one recording: its formats, gaps in the timestamps, the longest
 * silence and the largest jump between neighbouring samples, around the planned seam.
 */
package de.mireria.musik

import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Sitzungsbefehl für die Geräte-Messung. */
val BEFEHL_MESSUNG = androidx.media3.session.SessionCommand("de.mireria.musik.MESSUNG", android.os.Bundle.EMPTY)

/** Spielt einen geplanten Übergang, schneidet ihn mit und schreibt Bericht und WAV ins Protokoll. */
internal suspend fun Musikdienst.messlauf() {
    val kandidaten = bibliothek.alle().filter(mixmarken::kandidat)
    withContext(Dispatchers.IO) { mixmarken.lade(kandidaten) }
    val eintraege = kandidaten.mapNotNull(mixmarken::eintrag)
    var grund: String? = null
    val paar = eintraege.asSequence().flatMap { a -> eintraege.asSequence().map { b -> a to b } }
        .firstNotNullOfOrNull { (a, b) ->
            val ergebnis = UebergangsPlaner.planen(a.titel, b.titel)
            (ergebnis as? UebergangsPlaner.KeinMix)?.let { grund = it.grund }
            (ergebnis as? UebergangsPlaner.Plan)?.let { Triple(a, b, it) }
        }
    if (paar == null) {
        protokoll.schreib("Geräte-Messung: kein Paar getaggter Titel mit geplantem Übergang${grund?.let { " (zuletzt: $it)" }.orEmpty()}")
        return
    }
    val (a, b, plan) = paar
    val bericht = StringBuilder("Geräte-Messung: „${a.stueck.titel}“ → „${b.stueck.titel}“\n")
    val warAn = regie.an
    regie.an = true
    val vorher = senke.gemischt + senke.notschnitte
    // Kurz vor dem Schnitt beginnen, aber mit genug Vorlauf, dass der Übergang geplant wird.
    val startMs = (plan.endeAUs - AutomixRegie.VORLAUF_US) / 1000 - 1000
    val liste = geschnitten(
        MediaItemsWithStartPosition(
            listOf(Baum.stueckEintrag(Zusammenhang.ALLE, a.stueck), Baum.stueckEintrag(Zusammenhang.ALLE, b.stueck)),
            0, startMs.coerceAtLeast(0),
        ),
    )
    messbuch.dekoder = Vordekodierung.mp3Dekoder()
    messbuch.start()
    spieler.setMediaItems(liste.mediaItems, liste.startIndex, liste.startPositionMs)
    spieler.prepare()
    spieler.play()
    // Bis zum Übergang (oder Notschnitt), danach noch eine Sekunde von B.
    var warten = 0
    while (senke.gemischt + senke.notschnitte == vorher && warten < MESSUNG_HOECHSTENS_MS) {
        delay(100)
        warten += 100
    }
    delay(1000)
    val (zeilen, mitschnitte) = messbuch.stopp()
    spieler.stop()
    regie.an = warAn
    bericht.append("Protokollzeilen der Senke: ${zeilen.size}, gemischt ${senke.gemischt}, Notschnitte ${senke.notschnitte}\n")
    // Die configure-Zeilen der Senke zählen auch, wie oft der Equalizer geleert wurde.
    zeilen.filter { "] configure #" in it }.forEach { bericht.append(it.substringAfter("] ")).append('\n') }
    auswertungMitBericht(bericht, 1, plan, a.titel, b.titel, mitschnitte)
    wavSpeichern(mitschnitte, a.titel)
        .onSuccess { bericht.append("Aufnahme: ").append(it).append('\n') }
        .onFailure { bericht.append("Aufnahme nicht gespeichert: $it\n") }
    // Das Protokoll hält eine Zeile je Eintrag.
    protokoll.schreib(bericht.lines().map(String::trim).filter(String::isNotEmpty).joinToString(" · "))
}

/** Wertet eine Aufnahme aus: Formate, Zeitlücken, längste Stille und größter Sprung. */
internal fun Musikdienst.auswertung(
    nr: Int,
    plan: UebergangsPlaner.Plan,
    a: UebergangsPlaner.Titel,
    b: UebergangsPlaner.Titel,
    mitschnitte: List<Messbuch.Mitschnitt>,
): String {
    if (mitschnitte.isEmpty()) return "Messung $nr: nichts aufgenommen\n"
    val sr = plan.sr
    var luecken = 0
    var stille = 0
    var laengsteStille = 0
    var sprung = 0
    var vorig: Short? = null
    var erwartetUs: Long? = null
    for (m in mitschnitte) {
        val frames = m.pcm.size / m.kanaele
        // Ein Puffer, der nicht dort beginnt, wo der vorige endete (mehr als 1 ms daneben), ist eine Lücke.
        erwartetUs?.let { if (abs(m.pts - it) > 1000) luecken++ }
        erwartetUs = m.pts + frames * 1_000_000L / sr
        for (i in 0 until frames) {
            val s = m.pcm[i * m.kanaele]
            stille = if (s.toInt() == 0) stille + 1 else 0
            laengsteStille = maxOf(laengsteStille, stille)
            vorig?.let { sprung = maxOf(sprung, abs(s - it)) }
            vorig = s
        }
    }
    val gesamt = mitschnitte.sumOf { it.pcm.size / it.kanaele }
    return buildString {
        append("Messung $nr: ${mitschnitte.size} Puffer, ${mitschnitte.map { it.formatNr }.distinct().size} Formate, ")
        append("%.2f s aufgenommen\n".format(java.util.Locale.ROOT, gesamt.toDouble() / sr))
        append("  Blende %.2f s, beta %.4f (%s), A %.1f s, B %.1f s\n".format(
            java.util.Locale.ROOT, plan.kA.toDouble() / sr, plan.beta, plan.betaQuelle, a.dauerS, b.dauerS))
        append("  Zeitlücken: $luecken, längste Stille: ${laengsteStille * 1000L / sr} ms, größter Sprung: $sprung\n")
    }
}

private const val MESSUNG_HOECHSTENS_MS = 60_000
