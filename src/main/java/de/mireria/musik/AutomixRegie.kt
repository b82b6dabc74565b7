/*
 * Plans automix transitions between neighbouring queue entries, clips the ExoPlayer media items to
 * the planned cut points, and renders each transition in the background for the sink to blend.
 * planeSchnitte fills plaene and returns the clipped items. After each track change, pruefe finds
 * the current pair through aktuellesPaar, runs rechne on a single-threaded dispatcher and, on
 * success, stores the result in fertig/fertigFuer and hands it to senke.fenster. verwirf adds a
 * pair key to verworfen, so later planning skips that pair, and cancels the job serving it. The
 * arbeit and fertig fields are shared between the calling methods and the coroutines launched in
 * bereich.
 */
package de.mireria.musik

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bereitet Automix-Übergänge vor: rechnet sie auf einem Rechner-Faden, legt das Ergebnis der
 * [AutomixSenke] bereit und hält die benachbarten Stücke an ihre Plan-Stellen.
 */
class AutomixRegie(
  internal val context: Context,
  internal val spieler: ExoPlayer,
  private val senke: AutomixSenke,
  private val bibliothek: Bibliothek,
  private val mixmarken: Mixmarken,
  private val bereich: CoroutineScope,
  /** Wird gerufen, wenn ein Übergang aufgegeben oder verworfen wurde. */
  internal val aufgegeben: () -> Unit = {},
  private val melde: (String) -> Unit,
) {
  /** Übergangsbilder je Fenster-Id, nur die jüngsten. */
  private val bilder = LinkedHashMap<Long, UebergangsBilder>()

  /** Geplante Übergänge je Paar-Schlüssel. */
  private val plaene = ConcurrentHashMap<String, Paar>()

  /** Rechnet immer nur einen Übergang gleichzeitig. */
  private val rechner = Dispatchers.IO.limitedParallelism(1)

  // Each rendering job takes the next value from this counter, and that value becomes the window
  // id used as the key in bilder.
  private var naechsteId = 1L

  // The one running job (either rendering or rechecking) and the pair key it serves. pruefe
  // cancels the old job before starting another, and verwirf cancels it only when the key matches.
  private var arbeit: Job? = null
  private var arbeitFuer: String? = null
  // The last finished window and its pair key are always set and cleared together. A window counts
  // for a pair only while fertigFuer equals that pair's key.
  private var fertig: FertigesFenster? = null
  private var fertigFuer: String? = null

  // Returns null once the entry has been evicted, because only the four newest picture sets are
  // kept.
  fun uebergangsBilder(fensterId: Long): UebergangsBilder? = bilder[fensterId]

  /** Id von Stück B zum Fenster [fensterId] – aus den Bildern oder aus dem Schlüssel des fertigen Fensters. */
  fun stueckBFuer(fensterId: Long): Long? {
    val b = bilder[fensterId]
    if (b != null) return b.stueckB
    // Pictures are drawn after the window exists, so until then B's id is read from the part of
    // the finished key after '>', provided the window id matches.
    return fertigFuer?.takeIf { fertig?.id == fensterId }?.substringAfter('>')?.toLongOrNull()
  }

  /** true, wenn der Hörer Automix eingeschaltet hat. */
  @Volatile var an = false

  // Requires the listener's switch as well as sonstMoeglich. planeSchnitte uses sonstMoeglich
  // alone when it keeps an old plan while automix is off.
  fun moeglich(): Boolean = an && sonstMoeglich()

  @Volatile var gesperrt = false

  @Volatile var defekt = false

  // With shuffle on or repeat-one set, the item that follows need not be the next list entry, and
  // plans are only built for list neighbours.
  private fun sonstMoeglich(): Boolean =
    !gesperrt && !defekt && !spieler.shuffleModeEnabled && spieler.repeatMode != Player.REPEAT_MODE_ONE

  /**
   * Schlüssel des Paars, das geplant wurde, obwohl Automix gerade nicht möglich ist; es darf
   * trotzdem gespielt werden.
   */
  @Volatile private var ausnahme: String? = null

  /**
   * Plant alle sinnvollen Übergänge und bildet sie auf echte Schnittzeiten auf dem ExoPlayer ab
   * (`ClippingConfiguration`).
   */
  fun planeSchnitte(
    items: List<MediaItem>,
    festAnfang: Map<Int, Long> = emptyMap(),
    festEnde: Map<Int, Long> = emptyMap(),
    /** Index, nach dem bei ausgeschaltetem Automix der bisherige Plan übernommen wird. */
    behalteNach: Int = -1,
    /**
     * Startstelle (Index, Position in µs); liegt sie weniger als [VORLAUF_US] vor dem Schnitt,
     * wird dort kein Übergang geplant.
     */
    startStelleUs: Pair<Int, Long>? = null,
  ): List<MediaItem> {
    // The old plans are copied before clearing, so the pair at behalteNach can keep its plan while
    // automix is off. ausnahme is reset here and set again only below.
    val vorher = HashMap(plaene)
    plaene.clear()
    ausnahme = null

    // Entries without a plan keep these initial values (end Long.MIN_VALUE, start 0) and pass them
    // to mitClip, unless a fixed cut is given.
    val ende = LongArray(items.size) { Long.MIN_VALUE }
    val anfang = LongArray(items.size)
    // An entry is null when its media id does not resolve to a piece or no marks exist for it.
    // Such an entry gets no transition on either side.
    val eintraege = items.map { eintragFuer(it) }

    // Each neighbour pair i, i+1 is visited once. With zero or one items the loop is empty, and
    // the items are returned without any plan.
    for (i in 0 until items.size - 1) {
      val a = eintraege[i] ?: continue
      val b = eintraege[i + 1] ?: continue
      val schluessel = Automix.paar(a.stueck.id, b.stueck.id)
      // A discarded pair is never planned again until vergissVerworfene empties the set.
      if (schluessel in verworfen) continue
      val plan = when {
        // The `as? Plan` cast turns any other result of planen into null, so the pair is skipped.
        // With automix off, only the pair at behalteNach can reuse its previous plan.
        moeglich() -> UebergangsPlaner.planen(a.titel, b.titel) as? UebergangsPlaner.Plan
        i == behalteNach && !an && sonstMoeglich() -> vorher[schluessel]?.plan
        else -> null
      } ?: continue
      // Vorgegebene Schnitte müssen zum Plan passen.
      val fe = festEnde[i]
      // Example: if festEnde[3] is 180_000_000 but plan.endeAUs is 179_500_000, pair 3→4 gets no
      // plan and item 3 keeps its fixed end.
      if (fe != null && fe != plan.endeAUs) continue
      val fa = festAnfang[i + 1]
      if (fa != null && fa != plan.startBUs) continue
      // Example: the start lies in item i at 175_000_000 µs and endeAUs is 180_000_000. Since
      // 175_000_000 > 180_000_000 − 8_000_000, the pair is skipped.
      if (
        startStelleUs != null &&
        startStelleUs.first == i &&
        startStelleUs.second > plan.endeAUs - VORLAUF_US
      ) continue
      // A later plan for i+1→i+2 sets only ende[i+1], so a single entry can carry both a start and
      // an end cut.
      ende[i] = plan.endeAUs
      anfang[i + 1] = plan.startBUs
      plaene[schluessel] = Paar(plan, a, b)
      // Bei ausgeschaltetem Automix darf nur dieses Paar spielen.
      if (!moeglich()) ausnahme = schluessel
    }
    // Any old clipping is stripped first, and fixed cuts take precedence over planned ones.
    return items.mapIndexed { i, item ->
      AutomixMessung.mitClip(
        ohneSchnitt(item),
        festAnfang[i] ?: anfang[i],
        festEnde[i] ?: ende[i],
      )
    }
  }

  /** Paare, für die kein Übergang mehr geplant wird. */
  private val verworfen = ConcurrentHashMap.newKeySet<String>()

  /** Gibt es einen geplanten Übergang von Eintrag [i] zum nächsten? */
  fun hatPlanNach(i: Int): Boolean = schluessel(i, i + 1)?.let { plaene[it] } != null

  // After this, the next planeSchnitte may plan previously discarded pairs again.
  fun vergissVerworfene() = verworfen.clear()

  /** Vergisst das bereitliegende Fenster. */
  fun vergissFertiges() {
    // Only the remembered result is cleared. A running job continues and can set fertig again if
    // its pair is still current.
    fertig = null
    fertigFuer = null
    // Eine laufende Überblendung nicht abschneiden.
    if (!senke.mischtGerade) senke.fenster = null
  }

  /** Verwirft den Übergang, dessen Fenster bereitliegt. */
  fun verwirfBereitgelegtes(grund: String) {
    // Does nothing when no window is ready.
    val k = fertigFuer ?: return
    verwirf(k, grund)
  }

  /**
   * Verwirft den anstehenden Übergang, wenn sein Fenster noch nicht bereitliegt und weniger als
   * [KNAPP_US] bis zum Ende bleiben.
   */
  fun pruefeVorlauf() {
    // Once the window for the current pair is ready, the remaining time no longer matters.
    // Example: with 4_200_000 µs left, which is below KNAPP_US, the pair is discarded.
    val (k, _) = aktuellesPaar() ?: return
    if (fertigFuer == k) return
    val rest = restUs() ?: return
    if (rest < KNAPP_US) verwirf(k, "zu knapp vor dem Übergang")
  }

  /** Restzeit des laufenden Stücks in µs, oder null, solange die Dauer unbekannt ist. */
  internal fun restUs(): Long? {
    // The player reports milliseconds. Example: duration 200_000 and position 196_000 give 4_000 ×
    // 1000 = 4_000_000 µs.
    val dauer = spieler.duration.takeIf { it != C.TIME_UNSET } ?: return null
    return (dauer - spieler.currentPosition) * 1000
  }

  internal fun verwirf(k: String, grund: String) {
    // An already discarded key returns immediately, so each pair is reported once. The job is
    // cancelled only if it serves this key.
    if (!verworfen.add(k)) return
    if (arbeitFuer == k) {
      arbeit?.cancel()
      arbeitFuer = null
    }
    // Das Fenster nur wegnehmen, wenn es zu diesem Paar gehört.
    if (senke.fenster != null && fertigFuer == k && !senke.mischtGerade) senke.fenster = null
    melde("Automix: kein Übergang – $grund")
  }

  /** Schlüssel des Übergangs zwischen Mediaitem [i] und [j]. */
  private fun schluessel(i: Int, j: Int): String? {
    // Returns null for indices out of range or for media ids that Baum.stueckAus cannot resolve,
    // so hatPlanNach is false for the last entry.
    if (i < 0 || j < 0 || i >= spieler.mediaItemCount || j >= spieler.mediaItemCount) return null
    val na = Baum.stueckAus(spieler.getMediaItemAt(i).mediaId)?.nummer ?: return null
    val nb = Baum.stueckAus(spieler.getMediaItemAt(j).mediaId)?.nummer ?: return null
    return Automix.paar(na, nb)
  }

  /** Mixmarken-Eintrag zum Stück hinter [item], falls bekannt. */
  private fun eintragFuer(item: MediaItem): Mixmarken.Eintrag? {
    val v = Baum.stueckAus(item.mediaId) ?: return null
    return mixmarken.eintrag(bibliothek.stueck(v.nummer) ?: return null)
  }

  /**
   * Das Paar aus laufendem und nächstem Stück, wenn dafür ein Plan gilt und die Schnitte im Player
   * zu ihm passen.
   */
  internal fun aktuellesPaar(): Pair<String, Paar>? {
    val idx = spieler.currentMediaItemIndex
    // A pair applies only when the player will actually move to the next list entry. At the end of
    // the list this returns null.
    if (idx < 0 || spieler.nextMediaItemIndex != idx + 1) return null
    val k = schluessel(idx, idx + 1) ?: return null
    val paar = plaene[k] ?: return null
    // Even a planned pair is refused while gesperrt or defekt is set. Outside automix, only the
    // ausnahme key passes.
    if (gesperrt || defekt) return null
    if (!moeglich() && k != ausnahme) return null
    // The player's current clipping must still match the plan exactly. If items were replaced or
    // replanned since, the pair is not offered.
    if (spieler.getMediaItemAt(idx).clippingConfiguration.endPositionUs != paar.plan.endeAUs) return null
    if (spieler.getMediaItemAt(idx + 1).clippingConfiguration.startPositionUs != paar.plan.startBUs) return null
    return k to paar
  }

  /**
   * Prüft nach jeder Liedänderung, ob der folgende Übergang gerechnet werden muss – und legt das
   * Ergebnis bereit.
   */
  fun pruefe() {
    val recht = aktuellesPaar()
    // senke.scharf reflects whether a pair applies. Without one, the sink's window is removed.
    senke.scharf = recht != null
    if (recht == null) {
      senke.fenster = null
      return
    }
    val (k, paar) = recht

    // Ein fertiges Fenster gilt nur, solange Plan und Fingerabdrücke noch stimmen.
    val f = fertig
    // A ready window is reused only while its plan and both fingerprints are unchanged. Otherwise
    // it is dropped below and computed again.
    if (f != null && fertigFuer == k) {
      if (f.plan == paar.plan &&
        f.fpA == paar.a.titel.tags.fingerabdruck &&
        f.fpB == paar.b.titel.tags.fingerabdruck
      ) {
        // When a cached window is handed back to the sink, a background check rereads both files'
        // tags. The check is skipped if one is already running for this key.
        if (senke.fenster == null && !senke.mischtGerade) {
          senke.fenster = f
          melde("Automix: Übergang zu „${paar.b.stueck.titel}“ bereit")
          if (arbeitFuer == k && arbeit?.isActive == true) return
          arbeit?.cancel()
          arbeitFuer = k
          // Nachprüfen, ob die Cue-Daten seit dem Rechnen gleich geblieben sind.
          arbeit = bereich.launch {
            val gleich = withContext(rechner) {
              // A failed read counts as unchanged, so a read error never removes a ready window.
              runCatching { unveraendert(paar) }.getOrDefault(true)
            }
            if (!isActive) return@launch
            arbeitFuer = null
            // The `fertig === f` identity check ensures a newer result stored in the meantime is
            // not discarded.
            if (!gleich && fertig === f) {
              if (senke.fenster === f && !senke.mischtGerade) senke.fenster = null
              fertig = null
              fertigFuer = null
              melde("Automix: Cue-Daten haben sich geändert – neu eingelesen")
              aufgegeben()
            }
          }
        }
        return
      }
      fertig = null
      fertigFuer = null
    }

    // Läuft schon eine Arbeit für dieses Paar?
    if (arbeitFuer == k && arbeit?.isActive == true) return

    // At most one job runs at a time, so starting work for a pair cancels whatever ran before.
    arbeit?.cancel()
    arbeitFuer = k

    val nr = naechsteId++
    arbeit = bereich.launch {
      // Gibt auf, wenn die Restzeit zu knapp wird, bevor das Fenster fertig ist.
      val notbremse = launch {
        // This child coroutine polls every 250 ms while playing. It gives up only if the same pair
        // is still pending when fewer than KNAPP_US remain.
        while (isActive) {
          delay(250)
          if (spieler.isPlaying) {
            val rest = restUs()
            if (rest != null && rest < KNAPP_US && aktuellesPaar()?.first == k) {
              verwirf(k, "nicht rechtzeitig vorbereitet")
              aufgegeben()
              return@launch
            }
          }
        }
      }
      val ergebnis = withContext(rechner) {
        // Passing isActive in means that cancelling arbeit stops rechne at its next check. rechner
        // runs one computation at a time.
        runCatching { rechne(nr, paar.plan, paar.a, paar.b) { isActive } }
      }
      notbremse.cancel()
      // A job cancelled while rendering must not touch fertig or the sink.
      if (!isActive) return@launch
      ergebnis.onSuccess { g ->
        val fenster = g.fenster
        // Bereit nur, solange noch genau dieses Paar ansteht.
        if (aktuellesPaar()?.first == k) {
          fertig = fenster
          fertigFuer = k
          // The sink takes the new window unless it is already mixing with an existing one.
          if (!senke.mischtGerade || senke.fenster == null) {
            senke.fenster = fenster
          }
          melde("Automix: Übergang zu „${paar.b.stueck.titel}“ bereit")
          zeichneBilder(g, paar)
        }
      }.onFailure { fehler ->
        when {
          // Cancellation discards nothing, so the pair stays planned.
          fehler is CancellationException -> {}
          // The marks were already reloaded inside unveraendert, and the pair is not discarded.
          // Clearing arbeitFuer lets a later pruefe start fresh.
          fehler is CueDatenGeaendert -> {
            melde("Automix: ${fehler.message} – neu eingelesen")
            arbeitFuer = null
            aufgegeben()
          }
          else -> {
            // Any other failure discards the pair until vergissVerworfene is called.
            melde("Automix: Übergang nicht vorbereitet ($fehler)")
            verwirf(k, "Vorbereiten gescheitert")
            aufgegeben()
          }
        }
      }
    }
  }

  /**
   * Prüft, ob die Serato-Fingerabdrücke beider Stücke noch stimmen; wenn nicht, werden die
   * Mixmarken des Stücks neu geladen.
   */
  internal fun unveraendert(paar: Paar): Boolean {
    // Checks A first, then B. At the first mismatch it reloads only that piece's marks. A tag that
    // can no longer be read counts as changed when a fingerprint was stored.
    for (e in listOf(paar.a, paar.b)) {
      val jetzt = context.contentResolver.openInputStream(e.stueck.uri)!!.use { SeratoTags.lies(it) }
      if (jetzt?.fingerabdruck != e.titel.tags.fingerabdruck) {
        mixmarken.vergiss(e.stueck.id)
        mixmarken.lade(listOf(e.stueck))
        return false
      }
    }
    return true
  }

  /** Zeichnet die Übergangsbilder im Hintergrund. */
  private fun zeichneBilder(g: Gerechnet, paar: Paar) {
    val f = g.fenster
    bereich.launch {
      // On failure the result is null and no pictures are stored.
      val neu = withContext(Dispatchers.Default) {
        runCatching {
          val be = Titelbild.uebergang(
            context,
            g.huelleA,
            g.huelleB,
            paar.a.stueck.kuenstlerOderUnbekannt,
            paar.b.stueck.kuenstlerOderUnbekannt,
            paar.a.titel.tags.bpm,
            paar.b.titel.tags.bpm,
          )
          // The length in ms is frames × 1000 / sr. Example: 441_000 frames at 44_100 give 10_000
          // ms.
          UebergangsBilder(
            f.id,
            be.first,
            be.second,
            f.uebergang.frames * 1000L / f.plan.sr,
            paar.a.stueck.kuenstlerOderUnbekannt,
            paar.b.stueck.kuenstlerOderUnbekannt,
            paar.b.stueck.id,
          )
        }.getOrNull()
      } ?: return@launch
      // LinkedHashMap keeps insertion order, so the first key is the oldest, and at most four
      // entries remain.
      bilder[f.id] = neu
      // Nur die jüngsten behalten – ein Fenster jagt das nächste.
      while (bilder.size > 4) bilder.remove(bilder.keys.first())
    }
  }

  private class CueDatenGeaendert(text: String) : Exception(text)

  /** Bricht ab, sobald [weiter] false liefert. */
  private fun rechnePruefe(weiter: () -> Boolean) {
    /**
     * The thrown CancellationException reaches pruefe through runCatching, which ignores it.
     */
    if (!weiter()) throw CancellationException("abgebrochen")
  }

  internal fun rechne(
    id: Long,
    p: UebergangsPlaner.Plan,
    a: Mixmarken.Eintrag,
    b: Mixmarken.Eintrag,
    weiter: () -> Boolean,
  ): Gerechnet {
    // Both files' frame tables are read first. The continuation check runs between the steps so a
    // cancelled job stops early.
    val decoder = Vordekodierung.mp3Dekoder()
    val mp3a = context.contentResolver.openInputStream(a.stueck.uri)!!
      .use { Mp3Rahmen.lies(it) }!!
    rechnePruefe(weiter)
    val mp3b = context.contentResolver.openInputStream(b.stueck.uri)!!
      .use { Mp3Rahmen.lies(it) }!!
    rechnePruefe(weiter)
    // The decode ranges must lie within the counted frames. Example: a range ending at frame 9_000
    // in a file of 8_500 frames fails, and pruefe then discards the pair.
    if (p.dekodiereA.last >= mp3a.rahmen || p.dekodiereB.last >= mp3b.rahmen) {
      error("MP3 kürzer als erwartet (${mp3a.rahmen}/${mp3b.rahmen} Rahmen) – beschädigt?")
    }
    // The fingerprints are checked before decoding, the most expensive step.
    if (!unveraendert(Paar(p, a, b))) {
      throw CueDatenGeaendert(
        "Cue-Daten von „${a.stueck.titel}“ oder „${b.stueck.titel}“ haben sich geändert",
      )
    }
    rechnePruefe(weiter)
    val frame = p.f
    val decA = Vordekodierung.dekodiere(
      context,
      a.stueck.uri,
      mp3a,
      p.dekodiereA.first,
      p.dekodiereA.last,
      decoder,
      weiter,
    )
    rechnePruefe(weiter)
    val decB = Vordekodierung.dekodiere(
      context,
      b.stueck.uri,
      mp3b,
      p.dekodiereB.first,
      p.dekodiereB.last,
      decoder,
      weiter,
    )
    rechnePruefe(weiter)
    // Each source starts at its first decoded frame index times p.f, and its length limit is the
    // file's frame count times p.f.
    val quA = UebergangsMischer.Quelle(p.dekodiereA.first.toLong() * frame, decA.pcm, p.kanaele, mp3a.rahmen.toLong() * frame)
    val quB = UebergangsMischer.Quelle(p.dekodiereB.first.toLong() * frame, decB.pcm, p.kanaele, mp3b.rahmen.toLong() * frame)

    val u = UebergangsMischer.rendern(p, quA, quB, weiter = weiter)
    rechnePruefe(weiter)
    // Any missing source sample makes the whole transition fail.
    if (u.fehltreffer > 0) error("Quelldaten fehlen (${u.fehltreffer} Samples)")
    // Prüfausschnitt von A kurz vor der Naht.
    val pruefAnfang = (p.rNaht - frame * 8L).coerceAtLeast(quA.rStart + frame * 4L)
    val pruefA = decA.pcm.copyOfRange(
      ((pruefAnfang - quA.rStart) * p.kanaele).toInt(),
      ((p.rNaht - quA.rStart) * p.kanaele).toInt(),
    )
    // Prüfausschnitt vom Anfang des dekodierten B.
    val pruefB = decB.pcm.copyOfRange(0, kotlin.math.min(decB.pcm.size, frame * 10 * p.kanaele))

    val fpA = a.titel.tags.fingerabdruck ?: error("A ohne Fingerabdruck")
    val fpB = b.titel.tags.fingerabdruck ?: error("B ohne Fingerabdruck")
    // The frame count from the header is passed only if it equals the counted frames; otherwise 0
    // is passed.
    val fenster = FertigesFenster(
      id,
      fpA,
      fpB,
      p,
      u,
      pruefA,
      pruefAnfang,
      pruefB,
      quB.rStart,
      mp3b.rahmenLautKopf?.takeIf { it == mp3b.rahmen } ?: 0,
    )
    val abschnitte = 96
    // The offsets subtract rStart so that they index into the decoded PCM. Each envelope has 96
    // sections.
    val huelleA = Huelle.ausPcm(decA.pcm, p.kanaele, (p.nA0 - quA.rStart).toInt(), (p.nA3 - quA.rStart).toInt(), abschnitte)
    val huelleB = Huelle.ausPcm(decB.pcm, p.kanaele, (p.nB0 - quB.rStart).toInt(), (p.nB3 - quB.rStart).toInt(), abschnitte)
    return Gerechnet(fenster, huelleA, huelleB)
  }

  /** Ergebnis von [rechne]: das Fenster und die Hüllkurven beider Stücke. */
  internal class Gerechnet(val fenster: FertigesFenster, val huelleA: FloatArray, val huelleB: FloatArray)

  fun beende() {
    /**
     * The sink's window is removed even during mixing, while fertig stays set.
     */
    arbeit?.cancel()
    senke.fenster = null
  }

  companion object {
    /**
     * Both limits are in microseconds, like ClippingConfiguration: 5 s and 8 s.
     */
    const val KNAPP_US = 5_000_000L

    const val VORLAUF_US = 8_000_000L

    fun ohneSchnitt(item: MediaItem): MediaItem =
      if (item.clippingConfiguration == MediaItem.ClippingConfiguration.UNSET) {
        item
      } else {
        // The custom cache key is reset together with the clipping.
        item.buildUpon().setClippingConfiguration(MediaItem.ClippingConfiguration.UNSET).setCustomCacheKey(null)
          .build()
      }
  }

  /** Ein geplanter Übergang mit den Einträgen beider Stücke. */
  class Paar(val plan: UebergangsPlaner.Plan, val a: Mixmarken.Eintrag, val b: Mixmarken.Eintrag)
}
