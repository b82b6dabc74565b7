/*
 * Compose dialogs for importing music lists and radio stations: a preview dialog where the user
 * picks which parsed lists to import and whether to take the found stations, a text-entry dialog
 * that passes raw text and a list name onward, a dialog showing a playlist's missing titles, and a
 * blocking progress spinner. Each dialog only reads its inputs and keeps its own selection or
 * input state. Every outcome leaves through callbacks, so the caller decides what happens on
 * import, cancel, search or forget, and when a dialog is removed.
 */
package de.mireria.musik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ImportDialog(
    v: ImportVorschau,
    onImport: (listen: Set<Int>, sender: Boolean) -> Unit,
    onAbbruch: () -> Unit,
) {
    // The starting selection holds every list with at least one found title, or the only list when
    // there is just one, even if nothing was found. For example, three lists with gefunden 5, 0
    // and 2 start as {0, 2}. Keying remember on v resets the selection whenever a new preview
    // arrives.
    var auswahl by remember(v) { mutableStateOf(v.listen.indices.filter { v.listen[it].gefunden > 0 || v.listen.size == 1 }.toSet()) }
    var mitSendern by remember(v) { mutableStateOf(true) }
    // When there are neither lists nor stations, the dialog becomes a notice with a single close
    // button and a different title.
    val nichts = v.listen.isEmpty() && v.sender.isEmpty()
    AlertDialog(
        onDismissRequest = onAbbruch,
        confirmButton = {
            if (!nichts) {
                // The station flag passed on is true only if stations exist, because mitSendern
                // stays true by default even when sender is empty. The button is enabled when at
                // least one list is selected or stations would be imported.
                TextButton(
                    onClick = { onImport(auswahl, mitSendern && v.sender.isNotEmpty()) },
                    enabled = auswahl.isNotEmpty() || (mitSendern && v.sender.isNotEmpty()),
                ) {
                    Text("Importieren")
                }
            } else {
                TextButton(onClick = onAbbruch) { Text("Schließen") }
            }
        },
        dismissButton = {
            if (!nichts) {
                TextButton(onClick = onAbbruch) {
                    Text("Abbrechen")
                }
            }
        },
        title = { Text(if (nichts) "Nichts zu importieren" else "Importieren") },
        text = {
            LazyColumn(Modifier.heightIn(max = 440.dp)) {
                // Sources and then problems come first, each row built from the whole list and its
                // index.
                items(v.quellen.size) { quellenItem(v.quellen, it) }
                items(v.probleme.size) { problemeItem(v.probleme, it) }
                // The counter and the Alle/Keine bulk buttons appear only for two or more lists.
                if (v.listen.size > 1) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${auswahl.size} von ${v.listen.size} Listen",
                                Modifier.weight(1f),
                                color = grau,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Alle also selects lists with zero found titles, which are not
                            // preselected at the start.
                            TextButton(onClick = { auswahl = v.listen.indices.toSet() }) { Text("Alle") }
                            TextButton(onClick = { auswahl = emptySet() }) { Text("Keine") }
                        }
                    }
                }
                // Toggling builds a new immutable set instead of changing the old one, so the
                // assignment to auswahl triggers recomposition and updates the counter.
                itemsIndexed(v.listen) { index, liste ->
                    listenItem(liste, index, auswahl, { auswahl = if (auswahl.contains(index)) auswahl - index else auswahl + index })
                }
                if (v.sender.isNotEmpty()) {
                    item {
                        // The whole row toggles the same state as the checkbox, so a tap anywhere
                        // on it works.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { mitSendern = !mitSendern }
                                .padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(mitSendern, { mitSendern = it })
                            Column(Modifier.weight(1f)) {
                                Text(if (v.sender.size == 1) "1 Radiosender" else "${v.sender.size} Radiosender")
                                // At most three station names are shown, and " …" is appended when
                                // there are more. With five stations, three names are shown,
                                // followed by the ellipsis.
                                Text(
                                    "zu den DAB-Favoriten: " + v.sender.take(3).joinToString(", ") { it.name } +
                                        if (v.sender.size > 3) " …" else "",
                                    color = grau,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
                // The hint appears as soon as any list has fewer found titles than it contains.
                if (v.listen.any { l -> l.gefunden < l.titel.size }) {
                    item {
                        Text(
                            "Fehlt Musik? Kopiere sie aufs Telefon und lies die Liste erneut ein — der Import merkt sich, was er schon kennt, und hängt die neuen Titel ergänzend an.",
                            Modifier.padding(top = 10.dp), color = grau,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/** Manuelle Eingabe einer Titelliste — Zeile für Zeile, Zeitmarken/Nummern egal. */
@Composable
internal fun TextImportDialog(onWeiter: (titel: String, listenName: String) -> Unit, onAbbruch: () -> Unit) {
    // Both fields are remembered without keys, so their input lasts only while this dialog stays
    // composed.
    var name by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Weiter stays disabled while the text is blank. The name is trimmed and falls back to "Aus
    // Text" when empty, while the title text is passed on untrimmed.
    AlertDialog(
        onDismissRequest = onAbbruch,
        confirmButton = {
            TextButton(
                onClick = { onWeiter(text, name.trim().ifBlank { "Aus Text" }) },
                enabled = text.isNotBlank(),
            ) { Text("Weiter") }
        },
        dismissButton = { TextButton(onClick = onAbbruch) { Text("Abbrechen") } },
        title = { Text("Aus Text importieren") },
        text = {
            Column {
                Text(
                    "Eine Zeile je Titel, etwa „03:12 Interpret – Titel“. Zeitmarken und Nummern stören nicht. Auch Tabellen (CSV) gehen.",
                    color = grau, style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    name, { name = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    singleLine = true, label = { Text("Listenname") },
                )
                OutlinedTextField(
                    text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 300.dp).padding(top = 8.dp),
                    label = { Text("Titel …") },
                )
            }
        },
    )
}

@Composable
internal fun FehltDialog(liste: Wiedergabeliste, onSuchen: () -> Unit, onVergessen: () -> Unit, onSchliessen: () -> Unit) {
    // The title switches between singular and plural based on the count of fehlend. Dismissing the
    // dialog counts the same as pressing Schließen.
    AlertDialog(
        onDismissRequest = onSchliessen,
        title = { Text(if (liste.fehlend.size == 1) "1 Titel fehlt" else "${liste.fehlend.size} Titel fehlen") },
        confirmButton = {
            TextButton(onClick = onSuchen) {
                Text("Suchen")
            }
        },
        dismissButton = {
            Row {
                // Vergessen only calls its callback; this dialog changes nothing in the list
                // itself.
                TextButton(onClick = onVergessen) {
                    Text("Vergessen")
                }
                TextButton(onClick = onSchliessen) {
                    Text("Schließen")
                }
            }
        },
        text = {
            Column {
                Text(
                    "Sie standen in der importierten Liste, liegen aber (noch) nicht auf dem Telefon. " +
                        "Kopierst du sie später drauf, setzt „Suchen“ sie an ihre Stelle.",
                    color = grau, style = MaterialTheme.typography.bodySmall,
                )
                // The height cap keeps long lists of missing titles scrolling inside the dialog
                // instead of growing it.
                LazyColumn(Modifier.heightIn(max = 320.dp).padding(top = 8.dp)) {
                    items(liste.fehlend.size) { fehltItem(liste.fehlend, it) }
                }
            }
        },
    )
}

/** Modaler Spinner für laufende Arbeit; lässt sich nicht wegklicken. */
@Composable
internal fun ArbeitDialog(text: String) {
    // The empty dismiss handler means back presses and outside taps do nothing, so the caller must
    // remove this dialog from composition once the work ends. The empty confirmButton only
    // satisfies AlertDialog's required slot and shows no button.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 3.dp)
                Spacer(Modifier.width(16.dp))
                Text(text)
            }
        },
    )
}
