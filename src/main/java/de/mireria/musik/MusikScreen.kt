/*
 * The app's one screen: the permission hint until read access is granted, then the player face in
 * the Winamp look above the library. The library shows one tab of Reiter at a time; a group opens
 * its titles, a search shows its hits, and a tap on a title hands its id to the controller, which
 * Musikdienst turns into the whole list of that context.
 */
package de.mireria.musik

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Die Reiter, die der Bildschirm schon füllt. */
private val REITER = listOf(Reiter.Titel, Reiter.Alben, Reiter.Interpreten, Reiter.Ordner, Reiter.Listen, Reiter.DAB, Reiter.Podcasts)

@Suppress("UNUSED_PARAMETER")
@Composable
fun MusikScreen(
    steuerung: MediaController?,
    darfLesen: Boolean,
    bibliothek: Bibliothek,
    wiedergabelisten: Wiedergabelisten,
    verlauf: Verlauf,
    sortierungen: Sortierungen,
    protokoll: Protokoll,
    sender: Radio,
    podcasts: Podcasts,
    klang: Klang,
    nurUeberEinstellungen: Boolean,
    onBerechtigungAnfordern: () -> Unit,
    eingaenge: List<Eingang>,
    onEingangErledigt: (Eingang) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Winamp.gehaeuseDunkel)
            .safeDrawingPadding(),
    ) {
        if (!darfLesen) {
            Berechtigung(nurUeberEinstellungen, onBerechtigungAnfordern)
            return@Column
        }
        var protokollOffen by rememberSaveable { mutableStateOf(false) }
        var aktualisierungOffen by rememberSaveable { mutableStateOf(false) }
        AktualisierungsFenster(aktualisierungOffen) { aktualisierungOffen = it }
        if (protokollOffen) {
            ProtokollAnsicht(
                protokoll,
                onSchliessen = { protokollOffen = false },
                onMessung = steuerung?.takeIf { BuildConfig.MESSUNG }?.let { c -> { c.sendCustomCommand(BEFEHL_MESSUNG, Bundle.EMPTY) } },
            )
            return@Column
        }
        val wiedergabe = remember { Wiedergabe() }
        if (steuerung != null) Spielerfenster(steuerung, wiedergabe, klang)
        if (steuerung != null) Weiterkarte(steuerung, verlauf, bibliothek, wiedergabelisten, sender, podcasts, sortierungen)
        Bibliotheksansicht(steuerung, bibliothek, wiedergabelisten, sortierungen, sender, podcasts, eingaenge, onEingangErledigt) {
            Menue(aktualisierungsEintrag { aktualisierungOffen = true }, onProtokoll = { protokollOffen = true })
        }
    }
}

/** Das Menü oben rechts. */
@Composable
private fun Menue(aktualisierung: Pair<String, () -> Unit>, onProtokoll: () -> Unit) {
    var offen by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var starten by remember { mutableStateOf(Medientasten.duerfenStarten(context)) }
    Box {
        IconButton(onClick = { offen = true }) { Icon(Icons.Filled.MoreVert, "Menü", tint = listentext) }
        DropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            DropdownMenuItem(text = { Text("Verbindungsprotokoll") }, onClick = { offen = false; onProtokoll() })
            DropdownMenuItem(
                text = { Text("Start per Kopfhörer") },
                onClick = { offen = false; starten = !starten; Medientasten.setzeStarten(context, starten) },
                trailingIcon = { Checkbox(starten, null) },
            )
            DropdownMenuItem(text = { Text(aktualisierung.first) }, onClick = { offen = false; aktualisierung.second() })
        }
    }
}

/** Hinweis mit Knopf, solange das Leserecht fehlt. */
@Composable
private fun Berechtigung(nurUeberEinstellungen: Boolean, onAnfordern: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            if (nurUeberEinstellungen) "Der Zugriff auf deine Musik wurde abgelehnt. Du kannst ihn in den Einstellungen erlauben."
            else "Damit Musik deine Titel findet, braucht sie Zugriff auf deine Audiodateien.",
            color = listentext,
        )
        Button(onClick = onAnfordern) {
            Text(if (nurUeberEinstellungen) "Einstellungen öffnen" else "Zugriff erlauben")
        }
    }
}

/** Das Spielerfenster: Zeit, Titel und die Knöpfe. */
@Composable
private fun Spielerfenster(c: MediaController, w: Wiedergabe, klang: Klang) {
    DisposableEffect(c) {
        val hoerer = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = w.lies(player, events)
        }
        w.lies(c)
        c.addListener(hoerer)
        onDispose { c.removeListener(hoerer) }
    }
    // Je Bild gelesen, aber nur volle Sekunden, damit nicht jedes Bild neu zusammensetzt.
    var sekunden by remember { mutableLongStateOf(0L) }
    LaunchedEffect(c) {
        while (true) withFrameMillis { sekunden = c.currentPosition / 1000 }
    }
    val schlaf = rememberSchlaf(c)
    val schlafText = rememberSchlafText(schlaf)
    var schlafDialog by remember { mutableStateOf(false) }
    var equalizer by rememberSaveable { mutableStateOf(false) }
    val automix = rememberAutomix(c)
    val ctx = LocalContext.current
    val bibliothek = remember { Bibliothek.von(ctx) }
    WinampFenster("Musik", Modifier.fillMaxWidth().padding(8.dp), rechts = schlafText?.let { t -> { Text(t, color = Winamp.gruen, fontSize = 11.sp) } }) {
        Lcd(Modifier.fillMaxWidth().height(56.dp)) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SiebenSegment(zeitAnzeige(sekunden * 1000), 32.dp)
                Spacer(Modifier.width(12.dp))
                Laufschrift(
                    when {
                        !w.hatTitel -> "Musik"
                        w.kuenstler.isBlank() -> w.titel
                        else -> "${w.kuenstler} – ${w.titel}"
                    },
                    Modifier.weight(1f),
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SpektrumAnzeige(w.laeuft, Modifier.weight(1f).height(24.dp))
            LedSchalter("AUTOMIX", automix, "Automix") { c.sendCustomCommand(BEFEHL_AUTOMIX, Bundle.EMPTY) }
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            MetallKnopf(Icons.Filled.SkipPrevious, "Zurück") { c.seekToPrevious() }
            MetallKnopf(
                if (w.will) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (w.will) "Pause" else "Abspielen",
            ) { if (w.will) c.pause() else c.play() }
            MetallKnopf(Icons.Filled.SkipNext, "Weiter") { c.seekToNext() }
            SchaltKnopf(Icons.Filled.Shuffle, w.zufall, "Zufall") { c.shuffleModeEnabled = !w.zufall }
            SchaltKnopf(Icons.Filled.Repeat, w.wiederholung != Player.REPEAT_MODE_OFF, "Wiederholen") {
                c.repeatMode = (w.wiederholung + 1) % 3
            }
            SchaltKnopf(Icons.Filled.Bedtime, schlaf != SchlafPlan.Aus, "Schlaftimer") { schlafDialog = true }
            SchaltKnopf(Icons.Filled.Equalizer, equalizer, "Equalizer") { equalizer = !equalizer }
            MetallKnopf(Icons.Filled.PowerSettingsNew, "Beenden") { c.sendCustomCommand(BEFEHL_BEENDEN, Bundle.EMPTY) }
        }
        Schieber(w.lautstaerke, false, "Lautstärke", Modifier.fillMaxWidth().padding(top = 4.dp).height(20.dp), onZiehen = { c.volume = it })
    }
    // Die Welle des laufenden Stücks und, im Automix, das Mischfenster.
    // Über w.kennung setzt ein neues Stück diese Stelle neu zusammen.
    if (w.kennung != null && zeigeLaufwelle(c, w, bibliothek)) {
        WinampFenster(laufwelleTitel(c, w, automix, bibliothek, Mixmarken.von(ctx)), Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            LaufwelleAnsicht(c, w, Modifier.fillMaxWidth().height(120.dp))
        }
    }
    if (equalizer) Equalizerfenster(klang)
    if (schlafDialog) {
        SchlafDialog(schlaf, w.radio, onWahl = { schlafDialog = false; stelleSchlaf(c, it) }, onAbbruch = { schlafDialog = false })
    }
}

/** Bietet an, beim zuletzt Gehörten weiterzumachen, solange nichts spielt. */
@Composable
private fun Weiterkarte(
    c: MediaController,
    verlauf: Verlauf,
    bibliothek: Bibliothek,
    listen: Wiedergabelisten,
    radio: Radio,
    podcasts: Podcasts,
    sortierungen: Sortierungen,
) {
    val eintraege by verlauf.eintraege.collectAsState()
    val stand by bibliothek.stand.collectAsState()
    var leer by remember { mutableStateOf(c.mediaItemCount == 0) }
    DisposableEffect(c) {
        val hoerer = object : Player.Listener {
            override fun onTimelineChanged(t: androidx.media3.common.Timeline, grund: Int) { leer = c.mediaItemCount == 0 }
        }
        c.addListener(hoerer)
        onDispose { c.removeListener(hoerer) }
    }
    val weiter = remember(eintraege, stand) {
        eintraege.firstOrNull()?.let { Zusammenhang.weiter(it, bibliothek, listen, radio, podcasts, sortierungen) }
    }
    if (!leer || weiter == null) return
    val e = weiter.eintrag
    val info = when (weiter) {
        is Zusammenhang.Weiter.Titel -> WeiterInfo(weiter.stueck.titel, Zusammenhang.beschreibe(e.zusammenhang, bibliothek, listen), null)
        is Zusammenhang.Weiter.Station -> WeiterInfo(weiter.sender.name, Radio.beschreibeGruppe(weiter.sender.gruppe), weiter.sender.logo)
        is Zusammenhang.Weiter.Episode -> WeiterInfo(weiter.folge.titel, weiter.podcast.titel, weiter.folge.bild)
    }
    Zeile("Weiter: ${info.titel}", info.woher) {
        c.setMediaItem(weiterEintrag(weiter, radio))
        c.prepare()
        c.play()
    }
}

/** Der Eintrag, mit dem es nach [weiter] weitergeht (auch für eine Medientaste bei geschlossener App). */
internal fun weiterEintrag(weiter: Zusammenhang.Weiter, radio: Radio): MediaItem {
    val e = weiter.eintrag
    return when (weiter) {
        is Zusammenhang.Weiter.Titel -> Baum.stueckEintrag(e.zusammenhang, weiter.stueck, e.stelle, weiter = true)
        is Zusammenhang.Weiter.Station -> radio.eintrag(weiter.sender, Zusammenhang.gruppeVonRadio(e.zusammenhang))
        is Zusammenhang.Weiter.Episode -> MediaItem.Builder().setMediaId(PodcastKennung.folge(weiter.podcast.id, weiter.folge.id)).build()
    }
}

/** Der Equalizer: an/aus, Vorverstärkung, die zehn Bänder und die Voreinstellungen. */
@Composable
private fun Equalizerfenster(klang: Klang) {
    val eq by klang.eq.collectAsState()
    // Ein Schieber reicht von -GRENZE_DB (unten) bis +GRENZE_DB (oben).
    fun anteil(db: Float) = (db + Klang.GRENZE_DB) / (2 * Klang.GRENZE_DB)
    fun db(anteil: Float) = anteil * 2 * Klang.GRENZE_DB - Klang.GRENZE_DB
    WinampFenster("Equalizer", Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            LedSchalter("EIN", eq.an, "Equalizer") { klang.schalte(!eq.an) }
            Text(eq.voreinstellung, color = grau, fontSize = 11.sp)
        }
        Row(Modifier.fillMaxWidth().height(96.dp).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Schieber(anteil(eq.vorverstaerkung), true, "Vorverstärkung", Modifier.weight(1f).fillMaxSize(),
                onZiehen = { klang.vorverstaerkung(db(it)) })
            Klang.BESCHRIFTUNG.forEachIndexed { i, name ->
                Schieber(anteil(eq.baender.getOrElse(i) { 0f }), true, "Band $name", Modifier.weight(1f).fillMaxSize(),
                    onZiehen = { klang.band(i, db(it)) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Klang.VOREINSTELLUNGEN.keys.forEach { name ->
                LedSchalter(name, eq.voreinstellung == name, "Voreinstellung $name") { klang.waehle(name) }
            }
        }
    }
}

/** Minuten und Sekunden, etwa „03:07“, für die Siebensegmentanzeige, Listen und den Schlaftimer. */
internal fun zeitAnzeige(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%02d:%02d".format(s / 60, s % 60)
}

/** Reiter, Suche, Sortierung und die Liste darunter, dazu die Dialoge der Listen und des Imports. */
@Composable
private fun Bibliotheksansicht(
    c: MediaController?,
    bibliothek: Bibliothek,
    listen: Wiedergabelisten,
    sortierungen: Sortierungen,
    radio: Radio,
    podcasts: Podcasts,
    eingaenge: List<Eingang>,
    onEingangErledigt: (Eingang) -> Unit,
    menue: @Composable () -> Unit,
) {
    val kontext = LocalContext.current
    val bereich = rememberCoroutineScope()
    val hinweis = remember { SnackbarHostState() }
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    val arbeit = remember { mutableStateOf<String?>(null) }

    var reiter by rememberSaveable { mutableStateOf(Reiter.Titel) }
    var offen by rememberSaveable { mutableStateOf<String?>(null) }
    var suche by rememberSaveable { mutableStateOf("") }
    // Gewählte Stücke für eine neue Liste oder zum Hinzufügen; null, solange nicht gewählt wird.
    var gewaehlt by remember { mutableStateOf<List<Stueck>?>(null) }
    val stand by bibliothek.stand.collectAsState()
    val listenStand by listen.stand.collectAsState()
    val sortiert by sortierungen.stand.collectAsState()

    var daten by remember { mutableStateOf<Daten?>(null) }
    LaunchedEffect(stand, listenStand) { daten = withContext(Dispatchers.IO) { datenLaden(bibliothek, listen) } }

    // Geteilte Dateien und Texte: einer nach dem anderen wird zur Vorschau.
    val eingang = eingaenge.firstOrNull()
    LaunchedEffect(eingang) {
        if (eingang == null) return@LaunchedEffect
        arbeit.value = "Lese …"
        val vorschau = withContext(Dispatchers.IO) { runCatching { Importeur.bereite(kontext, eingang, bibliothek, radio) } }
        arbeit.value = null
        vorschau.onSuccess { dialog = Dialog.Import(it, eingang) }.onFailure {
            melde(bereich, hinweis, "Ging nicht: ${it.message ?: it.javaClass.simpleName}")
            onEingangErledigt(eingang)
        }
    }

    // Was als Titelliste gezeigt wird: eine Suche, eine geöffnete Gruppe oder alle Titel.
    val z = when {
        reiter == Reiter.DAB || reiter == Reiter.Podcasts -> null
        suche.isNotBlank() -> Zusammenhang.suche(suche.trim())
        offen != null -> offen
        reiter == Reiter.Titel -> Zusammenhang.ALLE
        else -> null
    }
    var anzeige by remember { mutableStateOf<Anzeige?>(null) }
    LaunchedEffect(z, stand, listenStand, sortiert) {
        anzeige = z?.let { withContext(Dispatchers.IO) { anzeigeLaden(it, listen, bibliothek, sortierungen) } }
    }
    BackHandler(enabled = offen != null) { offen = null }

    Row(verticalAlignment = Alignment.CenterVertically) {
        ScrollableTabRow(selectedTabIndex = REITER.indexOf(reiter), edgePadding = 8.dp, modifier = Modifier.weight(1f)) {
            REITER.forEach { r ->
                Tab(selected = r == reiter, onClick = { reiter = r; offen = null; suche = "" }, text = { Text(r.titel) })
            }
        }
        menue()
    }
    // Eine geöffnete eigene Liste lässt sich bearbeiten.
    val liste = z?.takeIf { Zusammenhang.art(it) == Zusammenhang.LISTE }?.let { listen.zu(it.substringAfter(':')) }
    // Der Podcast-Reiter hat seine eigene Suche.
    if (reiter != Reiter.Podcasts) {
        OutlinedTextField(
            value = suche,
            onValueChange = { suche = it },
            label = { Text("Suche") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        )
        val art = z?.let(Zusammenhang::art) ?: when (reiter) {
            Reiter.Alben -> Zusammenhang.ALBUM
            Reiter.Interpreten -> Zusammenhang.INTERPRET
            Reiter.Listen -> Zusammenhang.LISTE
            else -> Zusammenhang.ORDNER
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (offen != null) TextButton(onClick = { offen = null }) { Text("← Zurück") }
            Text(
                z?.let { Zusammenhang.beschreibe(it, bibliothek, listen) } ?: reiter.titel,
                color = grau, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Nur Titellisten werden nach Wahl sortiert; jede Ansicht merkt sich ihre.
            val sortierung = if (z != null) sortierungen.fuer(art) else null
            if (sortierung != null) {
                TextButton(onClick = {
                    sortierungen.setze(art, Sortierung.entries[(sortierung.ordinal + 1) % Sortierung.entries.size])
                }) { Text("Sortiert: ${sortierung.anzeige}") }
            }
        }
    }
    val a = anzeige
    if (z != null && a != null && a.zusammenhang == z) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            val g = gewaehlt
            if (g == null) {
                TextButton(onClick = { gewaehlt = emptyList() }) { Text("Auswählen") }
            } else {
                TextButton(onClick = { dialog = Dialog.NeueListe(g) }, enabled = g.isNotEmpty()) { Text("Neue Liste") }
                TextButton(onClick = { dialog = Dialog.Hinzufuegen(g) }, enabled = g.isNotEmpty()) { Text("Hinzufügen") }
                TextButton(onClick = { gewaehlt = null }) { Text("Fertig") }
            }
            if (liste?.eigen == true) {
                TextButton(onClick = { dialog = Dialog.Umbenennen(liste) }) { Text("Umbenennen") }
                TextButton(onClick = { dialog = Dialog.Loeschen(liste) }) { Text("Löschen") }
            }
            if (liste != null && liste.fehlend.isNotEmpty()) {
                TextButton(onClick = { dialog = Dialog.Fehlende(liste.schluessel) }) { Text("${liste.fehlend.size} fehlen") }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        if (z != null) {
            if (a != null && a.zusammenhang == z) {
                val bearbeiten = liste?.takeIf { it.eigen }?.let { l ->
                    Bearbeiten(
                        onEntfernen = { listen.entfernen(l.schluessel, it) },
                        onVerschieben = { von, nach -> listen.verschieben(l.schluessel, von, nach) },
                    )
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    itemsIndexed(a.stuecke) { i, s ->
                        val stelle = a.stellen?.getOrNull(i) ?: i
                        val g = gewaehlt
                        Zeile(
                            s.titel, "${s.kuenstlerOderUnbekannt} · ${zeitAnzeige(s.dauerMs)}",
                            gewaehlt = g?.let { s in it },
                            bearbeiten = bearbeiten?.let { b -> { b.onEntfernen(stelle) } to { b.onVerschieben(stelle, stelle - 1) } },
                        ) {
                            if (g != null) gewaehlt = if (s in g) g - s else g + s
                            else c?.run {
                                setMediaItem(Baum.stueckEintrag(z, s, stelle))
                                prepare()
                                play()
                            }
                        }
                    }
                }
            }
        } else if (reiter == Reiter.Podcasts) {
            Podcastseite(c, podcasts)
        } else if (reiter == Reiter.DAB) {
            Radioansicht(c, radio, suche)
        } else if (reiter == Reiter.Listen) {
            val d = daten
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        TextButton(onClick = { dialog = Dialog.NeueListe(emptyList()) }) { Text("Neue Liste") }
                        TextButton(onClick = { dialog = Dialog.TextImport }) { Text("Aus Text importieren") }
                    }
                }
                itemsIndexed(d?.listen.orEmpty()) { _, (l, anzahl) ->
                    val zusatz = if (l.fehlend.isNotEmpty()) " · ${l.fehlend.size} fehlen" else ""
                    Zeile(l.name, (if (l.eigen) "$anzahl Titel" else "$anzahl Titel · vom Telefon") + zusatz) {
                        offen = Zusammenhang.liste(l.schluessel)
                    }
                }
            }
        } else {
            val d = daten
            val gruppen = when (reiter) {
                Reiter.Alben -> d?.alben
                Reiter.Interpreten -> d?.interpreten
                else -> d?.ordner
            }.orEmpty()
            LazyColumn(Modifier.fillMaxSize()) {
                itemsIndexed(gruppen) { _, g ->
                    Zeile(g.name, g.unterzeile) {
                        offen = when (reiter) {
                            Reiter.Alben -> Zusammenhang.album(g.schluessel)
                            Reiter.Interpreten -> Zusammenhang.interpret(g.schluessel)
                            else -> Zusammenhang.ordner(g.schluessel)
                        }
                    }
                }
            }
        }
        SnackbarHost(hinweis, Modifier.align(Alignment.BottomCenter))
    }

    fun schliesse() { dialog = null }
    when (val d = dialog) {
        null -> {}
        is Dialog.Import -> ImportDialog(
            d.vorschau,
            onImport = { auswahl, mitSendern ->
                schliesse()
                d.eingang?.let(onEingangErledigt)
                bereich.launch {
                    importNichtAbbrechbar(Importeur.sperre, arbeit, d, auswahl, mitSendern, listen, radio, bereich, hinweis)
                }
            },
            onAbbruch = { schliesse(); d.eingang?.let(onEingangErledigt) },
        )
        Dialog.TextImport -> TextImportDialog(
            onWeiter = { text, name ->
                schliesse()
                bereich.launch {
                    val v = withContext(Dispatchers.IO) { Importeur.bereite(kontext, Eingang.Text(text, name), bibliothek, radio) }
                    dialog = Dialog.Import(v)
                }
            },
            onAbbruch = ::schliesse,
        )
        is Dialog.NeueListe -> NameDialog("Neue Liste", "", ::schliesse) { name ->
            val neu = listen.anlegen(name, d.stuecke)
            gewaehlt = null
            melde(bereich, hinweis, "„${neu.name}“ angelegt")
        }
        is Dialog.Hinzufuegen -> ListenwahlDialog(listen.eigene(), ::schliesse) { l ->
            listen.hinzufuegen(l.schluessel, d.stuecke)
            gewaehlt = null
            melde(bereich, hinweis, "${d.stuecke.size} zu „${l.name}“ hinzugefügt")
        }
        is Dialog.Umbenennen -> NameDialog("Umbenennen", d.liste.name, ::schliesse) { listen.umbenennen(d.liste.schluessel, it) }
        is Dialog.Loeschen -> AlertDialog(
            onDismissRequest = ::schliesse,
            title = { Text("„${d.liste.name}“ löschen?") },
            confirmButton = {
                TextButton(onClick = { schliesse(); offen = null; listen.loeschen(d.liste.schluessel) }) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = ::schliesse) { Text("Abbrechen") } },
        )
        is Dialog.Fehlende -> listen.zu(d.schluessel)?.let { l ->
            FehltDialog(
                l,
                onSuchen = {
                    schliesse()
                    bereich.launch {
                        val n = withContext(Dispatchers.IO) {
                            listen.nachholen(l.schluessel, Abgleich(bibliothek.alle(), bibliothek::zuPfad))
                        }
                        melde(bereich, hinweis, if (n == 1) "1 Titel gefunden" else "$n Titel gefunden")
                    }
                },
                onVergessen = { schliesse(); bereich.launch { listeVergessenMeldung(listen, l, bereich, hinweis) } },
                onSchliessen = ::schliesse,
            )
        } ?: schliesse()
    }
    arbeit.value?.let { ArbeitDialog(it) }
}

/** Ein Name für eine Liste; leer lässt [onOk] die Vorgabe wählen. */
@Composable
private fun NameDialog(titel: String, vorgabe: String, onSchliessen: () -> Unit, onOk: (String) -> Unit) {
    var name by remember { mutableStateOf(vorgabe) }
    AlertDialog(
        onDismissRequest = onSchliessen,
        title = { Text(titel) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("Name") }) },
        confirmButton = { TextButton(onClick = { onSchliessen(); onOk(name) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onSchliessen) { Text("Abbrechen") } },
    )
}

/** Welche eigene Liste die gewählten Stücke bekommt. */
@Composable
private fun ListenwahlDialog(eigene: List<Wiedergabeliste>, onSchliessen: () -> Unit, onWahl: (Wiedergabeliste) -> Unit) {
    AlertDialog(
        onDismissRequest = onSchliessen,
        title = { Text("Zu welcher Liste?") },
        text = {
            Column {
                if (eigene.isEmpty()) Text("Noch keine eigene Liste.", color = grau)
                eigene.forEach { l -> Zeile(l.name, "${l.pfade.size} Titel") { onSchliessen(); onWahl(l) } }
            }
        },
        confirmButton = { TextButton(onClick = onSchliessen) { Text("Abbrechen") } },
    )
}

/**
 * Eine Listenzeile mit Titel und Unterzeile; beim Auswählen mit Haken, in einer eigenen Liste mit
 * „nach oben“ und „entfernen“.
 */
@Composable
private fun Zeile(
    titel: String,
    unter: String,
    gewaehlt: Boolean? = null,
    bearbeiten: Pair<() -> Unit, () -> Unit>? = null,
    favorit: Pair<Boolean, () -> Unit>? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (gewaehlt != null) Checkbox(gewaehlt, { onClick() })
        Column(Modifier.weight(1f)) {
            Text(titel, color = listentext, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(unter, color = grau, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (favorit != null) {
            IconButton(onClick = favorit.second) {
                Icon(
                    if (favorit.first) Icons.Filled.Star else Icons.Filled.StarBorder,
                    if (favorit.first) "Favorit entfernen" else "Als Favorit merken",
                    tint = if (favorit.first) Winamp.titelleiste else grau,
                )
            }
        }
        if (bearbeiten != null) {
            IconButton(onClick = bearbeiten.second) { Icon(Icons.Filled.ArrowUpward, "Nach oben", tint = grau) }
            IconButton(onClick = bearbeiten.first) { Icon(Icons.Filled.Close, "Entfernen", tint = grau) }
        }
    }
}

/** Der Radio-Reiter: Suche im Senderverzeichnis, Favoriten, zuletzt gehört und die Gruppen der Senderliste. */
@Composable
private fun Radioansicht(c: MediaController?, radio: Radio, suche: String) {
    val bereich = rememberCoroutineScope()
    val favoriten by radio.favoriten.collectAsState()
    var treffer by remember { mutableStateOf<List<Sender>?>(null) }
    var fehler by remember { mutableStateOf<String?>(null) }
    // Gespielt und gefunden ändert die Gruppe „Suche“; neu gelesen wird nach jedem Tippen.
    var gehoert by remember { mutableStateOf(radio.inGruppe(RadioKennung.SUCHE)) }
    fun spiele(s: Sender, gruppe: String) {
        c?.run {
            setMediaItem(radio.eintrag(s, gruppe))
            prepare()
            play()
        }
        gehoert = listOf(s) + gehoert.filter { it.id != s.id }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = {
                    bereich.launch {
                        val ergebnis = withContext(Dispatchers.IO) { runCatching { radio.suche(suche) } }
                        treffer = ergebnis.getOrNull()
                        fehler = ergebnis.exceptionOrNull()?.let { "Suche ging nicht: ${it.message ?: it.javaClass.simpleName}" }
                    }
                }, enabled = suche.isNotBlank()) { Text("Sender suchen") }
                fehler?.let { Text(it, color = grau, fontSize = 12.sp) }
            }
        }
        fun gruppe(titel: String, sender: List<Sender>, gruppe: String) {
            item { Text(titel, color = Winamp.titelleiste, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
            if (sender.isEmpty()) return
            itemsIndexed(sender) { i, s ->
                val favorit = favoriten.any { it.id == s.id }
                Zeile(
                    s.name, s.codec.ifBlank { Radio.beschreibeGruppe(s.gruppe) },
                    // Favoriten lassen sich ordnen wie die Titel einer eigenen Liste.
                    bearbeiten = if (gruppe != RadioKennung.FAVORITEN) null
                    else ({ radio.favoritUmschalten(s) } to { radio.verschiebeFavorit(i, i - 1) }),
                    favorit = favorit to { radio.favoritUmschalten(s) },
                ) { spiele(s, gruppe) }
            }
        }
        treffer?.let { gruppe(if (it.isEmpty()) "Keine Treffer" else "Treffer", it, RadioKennung.SUCHE) }
        gruppe("Favoriten", favoriten, RadioKennung.FAVORITEN)
        gruppe("Zuletzt gehört", gehoert, RadioKennung.SUCHE)
        radio.gruppen.forEach { g -> gruppe(g, radio.inGruppe(g), g) }
    }
}
