/*
 * The app's one screen: the permission hint until read access is granted, then the player face in
 * the Winamp look above the library. The library shows one tab of Reiter at a time; a group opens
 * its titles, a search shows its hits, and a tap on a title hands its id to the controller, which
 * Musikdienst turns into the whole list of that context.
 */
package de.mireria.musik

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Die Reiter, die der Bildschirm schon füllt. */
private val REITER = listOf(Reiter.Titel, Reiter.Alben, Reiter.Interpreten, Reiter.Ordner)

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
        val wiedergabe = remember { Wiedergabe() }
        if (steuerung != null) Spielerfenster(steuerung, wiedergabe)
        Bibliotheksansicht(steuerung, bibliothek, wiedergabelisten, sortierungen)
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
private fun Spielerfenster(c: MediaController, w: Wiedergabe) {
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
    WinampFenster("Musik", Modifier.fillMaxWidth().padding(8.dp)) {
        Lcd(Modifier.fillMaxWidth().height(56.dp)) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SiebenSegment(zeitText(sekunden * 1000), 32.dp)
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
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            MetallKnopf(Icons.Filled.SkipPrevious, "Zurück") { c.seekToPrevious() }
            MetallKnopf(
                if (w.laeuft) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (w.laeuft) "Pause" else "Abspielen",
            ) { if (c.isPlaying) c.pause() else c.play() }
            MetallKnopf(Icons.Filled.SkipNext, "Weiter") { c.seekToNext() }
            SchaltKnopf(Icons.Filled.Shuffle, w.zufall, "Zufall") { c.shuffleModeEnabled = !w.zufall }
            SchaltKnopf(Icons.Filled.Repeat, w.wiederholung != Player.REPEAT_MODE_OFF, "Wiederholen") {
                c.repeatMode = (w.wiederholung + 1) % 3
            }
            Schieber(w.lautstaerke, false, "Lautstärke", Modifier.weight(1f).height(20.dp), onZiehen = { c.volume = it })
        }
    }
}

/** Minuten und Sekunden für die Siebensegmentanzeige, etwa „03:07“. */
internal fun zeitText(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%02d:%02d".format(s / 60, s % 60)
}

/** Reiter, Suche, Sortierung und die Liste darunter. */
@Composable
private fun Bibliotheksansicht(
    c: MediaController?,
    bibliothek: Bibliothek,
    listen: Wiedergabelisten,
    sortierungen: Sortierungen,
) {
    var reiter by rememberSaveable { mutableStateOf(Reiter.Titel) }
    var offen by rememberSaveable { mutableStateOf<String?>(null) }
    var suche by rememberSaveable { mutableStateOf("") }
    val stand by bibliothek.stand.collectAsState()
    val sortiert by sortierungen.stand.collectAsState()

    var daten by remember { mutableStateOf<Daten?>(null) }
    LaunchedEffect(stand) { daten = withContext(Dispatchers.IO) { datenLaden(bibliothek, listen) } }

    // Was als Titelliste gezeigt wird: eine Suche, eine geöffnete Gruppe oder alle Titel.
    val z = when {
        suche.isNotBlank() -> Zusammenhang.suche(suche.trim())
        offen != null -> offen
        reiter == Reiter.Titel -> Zusammenhang.ALLE
        else -> null
    }
    var anzeige by remember { mutableStateOf<Anzeige?>(null) }
    LaunchedEffect(z, stand, sortiert) {
        anzeige = z?.let { withContext(Dispatchers.IO) { anzeigeLaden(it, listen, bibliothek, sortierungen) } }
    }
    BackHandler(enabled = offen != null) { offen = null }

    ScrollableTabRow(selectedTabIndex = REITER.indexOf(reiter), edgePadding = 8.dp) {
        REITER.forEach { r ->
            Tab(selected = r == reiter, onClick = { reiter = r; offen = null; suche = "" }, text = { Text(r.titel) })
        }
    }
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

    val a = anzeige
    if (z != null) {
        if (a == null || a.zusammenhang != z) return
        LazyColumn(Modifier.fillMaxSize()) {
            itemsIndexed(a.stuecke) { i, s ->
                Zeile(s.titel, "${s.kuenstlerOderUnbekannt} · ${zeitText(s.dauerMs)}") {
                    c?.run {
                        setMediaItem(Baum.stueckEintrag(z, s, a.stellen?.getOrNull(i) ?: i))
                        prepare()
                        play()
                    }
                }
            }
        }
    } else {
        val d = daten ?: return
        val gruppen = when (reiter) {
            Reiter.Alben -> d.alben
            Reiter.Interpreten -> d.interpreten
            else -> d.ordner
        }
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
}

/** Eine Listenzeile mit Titel und Unterzeile. */
@Composable
private fun Zeile(titel: String, unter: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(titel, color = listentext, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(unter, color = grau, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
