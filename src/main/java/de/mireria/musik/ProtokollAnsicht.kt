/*
 * Renders a full-screen log view. It collects the log lines and the current car-connection code
 * from protokoll as Compose state, reads device facts once, and shows them as a label/value table
 * above a scrolling list of time-stamped entries. One list of label/value pairs and the collected
 * entries feed both the on-screen table and the plain-text share payload, so the two always match.
 * The system back gesture and the back button both call onSchliessen, and the delete button goes
 * through protokoll.leere(). The measurement button appears only when onMessung is given.
 */
package de.mireria.musik

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zeigt das Verbindungsprotokoll samt Gerätestand (App-Version,
 * Installationsquelle, Ruhezustand, Telefon, Android Auto auf dem
 * Telefon und aktuelle Auto-Verbindung). Das Protokoll lässt sich
 * teilen und leeren.
 */
@Composable
fun ProtokollAnsicht(protokoll: Protokoll, onSchliessen: () -> Unit, onMessung: (() -> Unit)? = null) {
    BackHandler(onBack = onSchliessen)

    // Collected as state so that every new or cleared entry recomposes the screen, and the share
    // text built on click uses the latest list.
    val zeilen by protokoll.zeilen.collectAsState()
    val auto by protokoll.autoVerbindung.collectAsState()
    val ctx = LocalContext.current
    // remember keeps these queries from re-running on each recomposition. They are read once while
    // the view stays composed, so a change shows only after the view is composed again.
    val androidAutoVersion = remember { protokoll.androidAutoVersion() }
    val appVersion = remember {
        // If the package lookup throws or versionName is null, "?" is shown instead.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrNull() ?: "?"
    }
    // The pattern gives day, month and time with seconds but no year, e.g. 03.07. 14:05:09. One
    // instance serves both the list and the share text.
    val uhr = remember { SimpleDateFormat("dd.MM. HH:mm:ss", Locale.GERMANY) }
    val geraet = remember { protokoll.geraet() }
    val quelle = remember { protokoll.installiertUeber() }
    val ruhe = remember { protokoll.ruhezustand() }
    // Maps the connection code: 1 and 2 name the two car modes, 0 means not connected, and any
    // other value shows "unbekannt".
    val autoVerbunden = when (auto) {
        1 -> "Android Automotive"
        2 -> "ja, Android Auto läuft"
        0 -> "nein"
        else -> "unbekannt"
    }
    // The order of this list sets the row order both on screen and in the shared text. A null
    // Android Auto version is shown as "nicht installiert".
    val gerät = listOf(
        "Loge Music" to appVersion,
        "Installiert über" to quelle,
        "Android hält die App" to ruhe,
        "Telefon" to geraet,
        "Android Auto auf dem Telefon" to (androidAutoVersion ?: "nicht installiert"),
        "Gerade mit dem Auto verbunden" to autoVerbunden,
    )

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onSchliessen) { Text("← Zurück") }
                Text(
                    "Verbindungsprotokoll",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Teilen: das Protokoll mitsamt Gerätestand als Text
                IconButton(onClick = {
                    val text = buildString {
                        // The share text writes each fact as "label: value" on its own line, then
                        // a blank line, then each entry as time, two spaces and text, e.g. "03.07.
                        // 14:05:09  …".
                        gerät.forEach { (name, wert) -> append(name).append(": ").append(wert).append('\n') }
                        append('\n')
                        zeilen.forEach { zeile ->
                            append(uhr.format(Date(zeile.zeit))).append("  ").append(zeile.text).append('\n')
                        }
                    }
                    val intent = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "Loge Music – Verbindungsprotokoll")
                        .putExtra(Intent.EXTRA_TEXT, text)
                    ctx.startActivity(Intent.createChooser(intent, "Protokoll teilen"))
                }) { Icon(Icons.Filled.Share, contentDescription = "Protokoll teilen") }
                // Clearing goes only through protokoll. The screen empties once the collected
                // zeilen state changes, not through any local list.
                IconButton(onClick = { protokoll.leere() }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Protokoll löschen")
                }
            }
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The label takes weight 1 and the value 1.2, so the right-aligned value column
                // gets 1.2/2.2, about 55% of the row width.
                gerät.forEach { (name, wert) ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            name,
                            style = MaterialTheme.typography.bodyMedium,
                            color = grau,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            wert,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.End,
                            modifier = Modifier.weight(1.2f),
                        )
                    }
                }
                Text(
                    "Mit dem Auto verbinden, Android Auto auf dem Bildschirm im Auto öffnen, danach hier nachsehen. " +
                        "Steht dann kein Eintrag „Android Auto …“ in der Liste, hat Android Auto die App gar nicht angefragt " +
                        "– dann liegt es an den Einstellungen in Android Auto, nicht an der App.",
                    style = MaterialTheme.typography.bodySmall,
                    color = grau,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Without a callback, no button is composed at all.
                if (onMessung != null) {
                    TextButton(onClick = onMessung, modifier = Modifier.padding(top = 4.dp)) {
                        Text("Geräte-Messung für den Rechner anlegen")
                    }
                }
            }
            HorizontalDivider()
            // The placeholder sits above the LazyColumn, which is still composed but has no items.
            if (zeilen.isEmpty()) {
                Text(
                    "Noch nichts aufgezeichnet.",
                    color = grau,
                    modifier = Modifier.padding(16.dp),
                )
            }
            // Entries appear in the order of the zeilen list. The list fills the remaining height
            // and scrolls on its own, while the header and device table stay fixed.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(zeilen) { zeile ->
                    Text(uhr.format(Date(zeile.zeit)) + "  " + zeile.text)
                }
            }
        }
    }
}
