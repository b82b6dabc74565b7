/*
 * The pieces that the import dialogs and importLock call: the rows of ImportDialog's and
 * FehltDialog's lists, the import itself with its summary, and the snackbar report.
 */
package de.mireria.musik

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Übernimmt die gewählten Listen des Import-Dialogs und liefert die Zusammenfassung. */
internal fun importiereMeldung(
    dl: Dialog,
    auswahl: Set<Int>,
    mitSendern: Boolean,
    listen: Wiedergabelisten,
    radio: Radio,
): String =
    if (dl is Dialog.Import) Importeur.uebernimm(dl.vorschau, auswahl, mitSendern, listen, radio)
    else "Nichts importiert"

/** Zeigt [text] in der Hinweiszeile. */
internal fun melde(bereich: CoroutineScope, hinweis: SnackbarHostState, text: String) {
    bereich.launch { hinweis.showSnackbar(text) }
}

/** Eine gelesene Datei. */
@Composable
internal fun quellenItem(quellen: List<String>, index: Int) {
    Text(quellen[index], color = grau, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Was nicht gelesen werden konnte. */
@Composable
internal fun problemeItem(probleme: List<String>, index: Int) {
    Text(probleme[index], color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}

/** Eine Liste der Vorschau zum An- und Abwählen, mit dem, was davon gefunden wurde. */
@Composable
internal fun listenItem(liste: VorschauListe, index: Int, auswahl: Set<Int>, onUmschalten: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onUmschalten).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(index in auswahl, { onUmschalten() })
        Column(Modifier.weight(1f)) {
            Text(liste.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${liste.gefunden} von ${liste.titel.size} Titeln gefunden",
                color = grau, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Ein fehlender Titel: Interpret – Titel, sonst sein Pfad. */
@Composable
internal fun fehltItem(fehlend: List<Fehlt>, index: Int) {
    val e = fehlend[index].eintrag
    Text(
        e.anzeige,
        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(vertical = 2.dp),
    )
}
