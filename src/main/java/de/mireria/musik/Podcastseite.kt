/*
 * The podcast screen of the Podcasts tab: search (iTunes and fyyd), the subscriptions with the
 * recommendations while there are none, and one podcast's episodes with download, the episode
 * menu and unsubscribing. The fixed parts are the lambdas of ComposableSingletonsPodcastAnsicht.
 */
package de.mireria.musik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every `fest.…` handed to a composable below as label, icon, item or content is one of these
 * prebuilt lambdas, not a string or a plain value.
 */
private val fest = ComposableSingletonsPodcastAnsicht

/** Überschrift eines Listenabschnitts. */
@Composable
fun Kopfzeile(text: String) {
    // Used here for the "Treffer"/"Keine Treffer" heading above search results.
    Text(text, color = Winamp.titelleiste, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/**
 * Draws one of two screens: while `offen` names a podcast that is still subscribed, the episode
 * list `Folgen` takes the whole page; otherwise it draws the search field, any results, and the
 * subscription list (with recommendations while it is empty).
 */
@Composable
internal fun Podcastseite(c: MediaController?, podcasts: Podcasts) {
    val bereich = rememberCoroutineScope()
    val abos by podcasts.abos.collectAsState()
    // Kept with rememberSaveable so the open podcast survives recreation; only the id is stored
    // and looked up again on each recomposition.
    var offen by rememberSaveable { mutableStateOf<String?>(null) }
    var begriff by rememberSaveable { mutableStateOf("") }
    // null means no search is shown, an empty list means a search that found nothing, which shows
    // "Keine Treffer".
    var treffer by remember { mutableStateOf<List<Podcast>?>(null) }
    // Message of the last failed search; a successful search sets it back to null.
    var hinweis by remember { mutableStateOf<String?>(null) }
    // Read once per page lifetime from the raw resource, on the calling thread.
    val empfehlungen = remember { podcasts.empfehlungen() }

    // Subscribes at once so the list and the "Abonniert" buttons update, then fetches the feed on
    // IO. A failing fetch is swallowed, so the podcast stays subscribed without episodes until it
    // is reloaded.
    fun abonniere(p: Podcast) {
        podcasts.abonniere(p)
        bereich.launch { withContext(Dispatchers.IO) { runCatching { podcasts.aktualisiere(p.id) } } }
    }

    // An id that is no longer subscribed, for example after `abbestellen`, yields null here, so
    // the list is shown again.
    val podcast = offen?.let(podcasts::podcast)
    if (podcast != null) {
        // `onZurueck` clears `offen`; the return keeps the list from being drawn underneath.
        Folgen(c, podcasts, podcast) { offen = null }
        return
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            begriff, { begriff = it },
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            singleLine = true,
            label = fest.suchfeldBeschriftung,
            trailingIcon = {
                Row {
                    // Only while results are shown; closing sets them to null and hides heading
                    // and rows, but leaves `hinweis` as it is.
                    if (treffer != null) IconButton(onClick = { treffer = null }, content = fest.schliessenSymbol)
                    IconButton(onClick = {
                        bereich.launch {
                            // `suche` throws only when both services fail, so a failure here means
                            // neither answered. One working service is enough for a result.
                            val e = withContext(Dispatchers.IO) { runCatching { podcasts.suche(begriff) } }
                            treffer = e.getOrNull()
                            // Falls back to the exception's class name when it carries no message.
                            hinweis = e.exceptionOrNull()?.let { "Suche ging nicht: ${it.message ?: it.javaClass.simpleName}" }
                        }
                    }, content = fest.suchenSymbol)
                }
            },
        )
        hinweis?.let { Text(it, color = grau, modifier = Modifier.padding(horizontal = 16.dp)) }
        // Results are laid out directly in the Column, outside the LazyColumn, so every row is
        // composed at once.
        treffer?.let { t ->
            Kopfzeile(if (t.isEmpty()) "Keine Treffer" else "Treffer")
            // Membership is decided by id, so a result that is already subscribed gets the
            // disabled button.
            t.forEach { p -> PodcastZeile(p, p.id in abos.map { it.id }) { abonniere(p) } }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item(content = fest.meinePodcastsKopf)
            // Recommendations appear only while nothing is subscribed; the "e" prefix keeps their
            // keys apart from the bare ids used for subscription rows.
            if (abos.isEmpty()) {
                item(content = fest.keineAbosHinweis)
                items(empfehlungen, key = { "e" + it.id }) { p -> PodcastZeile(p, false) { abonniere(p) } }
            }
            // Tapping sets `offen`, and the next recomposition shows `Folgen` for that podcast.
            items(abos, key = { it.id }) { p ->
                Column(Modifier.fillMaxWidth().clickable { offen = p.id }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(p.titel, color = listentext, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(p.autor, color = grau, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/** Ein Treffer oder eine Empfehlung mit „+ Abonnieren“ bzw. „✓ Abonniert“. */
@Composable
private fun PodcastZeile(p: Podcast, abonniert: Boolean, onAbonnieren: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(p.titel, color = listentext, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(p.autor, color = grau, fontSize = 12.sp, maxLines = 1)
        }
        // Disabled and without an action, so a subscribed podcast cannot be added twice from here.
        if (abonniert) TextButton(onClick = {}, enabled = false, content = fest.abonniertBeschriftung)
        else TextButton(onClick = onAbonnieren, content = fest.abonnierenBeschriftung)
    }
}

/** Die Folgen eines Podcasts. */
@Composable
private fun Folgen(c: MediaController?, podcasts: Podcasts, p: Podcast, onZurueck: () -> Unit) {
    val bereich = rememberCoroutineScope()
    // Counter from Podcasts that rises on episode, file and progress changes; reading it drives
    // the reload below and the progress shown per row.
    val stand by podcasts.stand.collectAsState()
    val laden by podcasts.laden.collectAsState()
    // Keyed on the podcast id. The first read runs on the calling thread and may parse the stored
    // feed file; later reads come from the cache in Podcasts.
    var folgen by remember(p.id) { mutableStateOf(podcasts.folgen(p.id)) }
    var abbestellen by remember { mutableStateOf(false) }
    // Re-reads the episodes on IO whenever `stand` changes, for example after a reload, a download
    // or a progress change.
    LaunchedEffect(stand) { folgen = withContext(Dispatchers.IO) { podcasts.folgen(p.id) } }
    // On failure the current list is kept as it is and no error is shown.
    fun neuLaden() {
        bereich.launch { folgen = withContext(Dispatchers.IO) { runCatching { podcasts.aktualisiere(p.id) }.getOrDefault(folgen) } }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onZurueck, content = fest.zurueckBeschriftung)
            Text(p.titel, color = listentext, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = ::neuLaden, content = fest.neuLadenSymbol)
            TextButton(onClick = { abbestellen = true }, content = fest.abbestellenBeschriftung)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // An empty list also results when no feed file is stored yet or the stored feed cannot
            // be parsed.
            if (folgen.isEmpty()) item(content = fest.keineFolgenHinweis)
            items(folgen, key = { it.id }) { f ->
                // stand und laden werden gelesen, damit Fortschritt und Download neu gezeichnet werden.
                val fortschritt = if (stand >= 0) podcasts.fortschritt(f.id) else null
                // The key has the same "podcastId/episodeId" form that Podcasts uses for its
                // download map. Without an entry, `ladestand` reports GELADEN if the file exists
                // on disk, otherwise null.
                val ladestand = laden[f.podcastId + "/" + f.id] ?: podcasts.ladestand(f)
                FolgeZeile(f, fortschritt, ladestand, podcasts, bereich) {
                    c?.run {
                        // The item carries only the media id; when no controller is connected (`c`
                        // is null) the tap does nothing.
                        setMediaItem(MediaItem.Builder().setMediaId(PodcastKennung.folge(p.id, f.id)).build())
                        prepare()
                        play()
                    }
                }
            }
        }
    }
    // Confirming unsubscribes, which deletes downloads and feed but keeps progress, and then
    // returns to the list.
    if (abbestellen) {
        AlertDialog(
            onDismissRequest = { abbestellen = false },
            title = fest.leererTitel,
            text = fest.abbestellenText,
            confirmButton = {
                TextButton(onClick = { abbestellen = false; podcasts.abbestellen(p.id); onZurueck() }, content = fest.abbestellenBeschriftung)
            },
            dismissButton = { TextButton(onClick = { abbestellen = false }, content = fest.abbrechenBeschriftung) },
        )
    }
}

@Composable
private fun FolgeZeile(
    f: Folge,
    fortschritt: Podcasts.Fortschritt?,
    ladestand: Podcasts.Laden?,
    podcasts: Podcasts,
    bereich: kotlinx.coroutines.CoroutineScope,
    onSpielen: () -> Unit,
) {
    // Each row has its own menu state.
    var menue by remember { mutableStateOf(false) }
    // A tap anywhere on the row except the buttons plays the episode.
    Row(Modifier.fillMaxWidth().clickable(onClick = onSpielen).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Only the stored `gehoert` flag greys the title. `merke` sets that flag once playback
            // reaches the last seconds.
            Text(f.titel, color = if (fortschritt?.gehoert == true) grau else listentext, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val stelle = when {
                // No stored progress means "neu"; `markiereNeu` deletes the entry, so the row
                // falls back here.
                fortschritt == null -> "neu"
                fortschritt.gehoert -> "gehört"
                else -> "bei ${zeitAnzeige(fortschritt.positionMs)}"
            }
            // The duration is stored in seconds: 1800 s becomes 1_800_000 ms for `zeitAnzeige`.
            Text("${zeitAnzeige(f.dauerS * 1000L)} · $stelle", color = grau, fontSize = 12.sp)
        }
        // null means the episode is neither downloading nor present as a file.
        when (ladestand) {
            // Shows only a status icon; the click does nothing.
            Podcasts.Laden.GELADEN -> IconButton(onClick = {}, content = fest.geladenSymbol)
            Podcasts.Laden.LAEDT -> Text("…", color = grau, modifier = Modifier.padding(12.dp))
            // Retrying calls the same `lade`, which first replaces FEHLER with LAEDT.
            Podcasts.Laden.FEHLER -> IconButton(onClick = { bereich.launch(Dispatchers.IO) { podcasts.lade(f) } }, content = fest.ladenFehlgeschlagenSymbol)
            null -> IconButton(onClick = { bereich.launch(Dispatchers.IO) { podcasts.lade(f) } }, content = fest.ladenSymbol)
        }
        Box {
            IconButton(onClick = { menue = true }, content = fest.mehrSymbol)
            DropdownMenu(menue, { menue = false }) {
                // Deletes the stored progress and bumps `stand`, so the row shows "neu".
                DropdownMenuItem(text = fest.alsNeuMarkieren, onClick = { menue = false; podcasts.markiereNeu(f.id) })
                // Keeps the stored position and duration and only sets the flag.
                DropdownMenuItem(text = fest.alsGehoertMarkieren, onClick = { menue = false; podcasts.markiereGehoert(f.id) })
                // Deleting is offered only when a loaded file exists.
                if (ladestand == Podcasts.Laden.GELADEN) {
                    DropdownMenuItem(text = fest.dateiLoeschen, onClick = { menue = false; podcasts.loescheDatei(f) })
                }
            }
        }
    }
}
