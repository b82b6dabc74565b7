/*
 * Drives the app-update flow in Compose by watching the Stand flow from Aktualisierung together
 * with the lifecycle state. Aktualisierungen owns the side effects: it syncs on resume, installs a
 * downloaded file once allowed, asks once per new version and opens the dialog on its own when
 * permission is missing or a step fails. AktualisierungDialog only draws the current Stand and the
 * matching button, and it hands every action back to Aktualisierung. Whether the dialog is shown
 * belongs to the caller through offen and onOffen, and closing it always calls zurueck before
 * onOffen(false).
 */
package de.mireria.musik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Der Stand in Worten, für den Menüeintrag.
 */
fun aktualisierungsMenue(stand: Aktualisierung.Stand): String = when (stand) {
    is Aktualisierung.Stand.Neu -> "Update auf ${stand.version} ●"
    is Aktualisierung.Stand.Laedt -> "Update lädt …"
    is Aktualisierung.Stand.Bereit -> "Update auf ${stand.version} installieren ●"
    is Aktualisierung.Stand.Installiert -> "Update auf ${stand.version} installieren ●"
    is Aktualisierung.Stand.Fehler -> stand.version?.let { "Update auf $it ●" } ?: "Version & Update"
    else -> "Version & Update"
}

/**
 * Beobachtet den Update-Stand, fragt einmal je neuer Version nach und zeigt bei
 * offen den Update-Dialog; onOffen öffnet oder schließt ihn.
 */
@Composable
fun Aktualisierungen(offen: Boolean, onOffen: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Each new Stand recomposes this function and restarts every LaunchedEffect keyed on it.
    val stand by Aktualisierung.stand.collectAsState()
    // Die Freigabe zum Installieren wird neu geprüft, sobald die App wieder im
    // Vordergrund ist.
    val sicht by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // vorn is true only in RESUMED. Coming back from the system settings moves the state through
    // STARTED to RESUMED, which flips vorn from false to true.
    val vorn = sicht.isAtLeast(Lifecycle.State.RESUMED)
    // darfInstallieren runs again only when vorn changes. A permission granted in the system
    // settings is therefore seen on the next resume and not earlier.
    val darf = remember(vorn) { Aktualisierung.darfInstallieren(context) }

    // Im Vordergrund den Stand beim Start abgleichen.
    LaunchedEffect(vorn) {
        // The effect restarts on every change of vorn, but it does nothing when the app goes to
        // the background.
        if (vorn) Aktualisierung.beimStart(context)
    }

    // Eine fertig geladene Datei installieren, sobald die Freigabe da ist und die
    // App im Vordergrund steht.
    LaunchedEffect(stand, darf, vorn) {
        // The effect is keyed on all three values, so it runs again when any of them changes. If
        // Bereit arrives while the app is in the background, installiere runs on the next resume.
        if (stand is Aktualisierung.Stand.Bereit && darf && vorn) {
            Aktualisierung.installiere(context)
        }
    }

    // Einmal je Version nachfragen, ob das Update geladen werden soll.
    var gefragt by rememberSaveable { mutableStateOf<String?>(null) }
    // The safe cast gives null for every other Stand, which skips the prompt below.
    val neu = stand as? Aktualisierung.Stand.Neu
    // The prompt appears only when the dialog is closed, this version was not answered yet and
    // hinweisen agrees. gefragt survives rotation through rememberSaveable. Example: gefragt is
    // "2.0" and "2.0" is offered, so no prompt; then "2.1" is offered, so it asks again.
    if (!offen && neu != null && gefragt != neu.version && Aktualisierung.hinweisen(context, neu.version)) {
        // Every exit sets gefragt, so the prompt closes in the same recomposition. Dismissing and
        // "Später" both report spaeter. Confirming opens the update dialog first and then starts
        // lade.
        AlertDialog(
            onDismissRequest = {
                gefragt = neu.version
                Aktualisierung.spaeter(context, neu.version)
            },
            confirmButton = {
                TextButton(onClick = {
                    gefragt = neu.version
                    onOffen(true)
                    Aktualisierung.lade(context)
                }) { Text("Herunterladen") }
            },
            dismissButton = {
                TextButton(onClick = {
                    gefragt = neu.version
                    Aktualisierung.spaeter(context, neu.version)
                }) { Text("Später") }
            },
            title = { Text("Update verfügbar") },
            text = { Text("Loge Music ${neu.version} liegt bereit. Installiert ist 0.12.1.") },
        )
    }

    // Fehlt nur noch die Freigabe, den Dialog öffnen.
    LaunchedEffect(stand is Aktualisierung.Stand.Bereit && !darf) {
        // The key is the boolean itself, so this fires once each time the condition becomes true.
        // If the user closes the dialog, it does not reopen until the condition turns false and
        // then true again.
        if (stand is Aktualisierung.Stand.Bereit && !darf) onOffen(true)
    }

    // Scheitert ein Laden oder Installieren, öffnet sich der Dialog von selbst:
    // nur „Lädt“ oder „Installiert“ → „Fehler“ zählt.
    val bislang = remember { mutableStateOf(stand) }
    // bislang holds the Stand seen before this change. Example: Laedt to Fehler or Installiert to
    // Fehler opens the dialog, but Fragt to Fehler after a failed search does not.
    LaunchedEffect(stand) {
        val war = bislang.value
        if (stand is Aktualisierung.Stand.Fehler &&
            (war is Aktualisierung.Stand.Laedt || war is Aktualisierung.Stand.Installiert)
        ) onOffen(true)
        // The update comes after the comparison, so the next run compares against this Stand.
        bislang.value = stand
    }

    // The dialog shows only while offen is true. Closing it resets through zurueck before the
    // caller is told.
    if (offen) {
        AktualisierungDialog(
            stand = stand,
            darf = darf,
            onSchliessen = {
                Aktualisierung.zurueck()
                onOffen(false)
            },
        )
    }
}

/**
 * Dialog mit dem Update-Stand und der Taste, die gerade passt.
 */
@Composable
private fun AktualisierungDialog(stand: Aktualisierung.Stand, darf: Boolean, onSchliessen: () -> Unit) {
    val context = LocalContext.current
    val klein = MaterialTheme.typography.bodySmall
    AlertDialog(
        onDismissRequest = onSchliessen,
        confirmButton = {
            when (stand) {
                // Ruhe and Aktuell share the search action, and only the label tells them apart.
                Aktualisierung.Stand.Ruhe, Aktualisierung.Stand.Aktuell ->
                    TextButton(onClick = { Aktualisierung.suche(context) }) {
                        Text(if (stand == Aktualisierung.Stand.Aktuell) "Erneut prüfen" else "Nach Updates suchen")
                    }

                is Aktualisierung.Stand.Neu -> TextButton(onClick = { Aktualisierung.lade(context) }) {
                    Text("Update installieren")
                }

                // Mit Freigabe installiert sich die Datei von selbst; sonst die
                // Freigabe erbitten.
                is Aktualisierung.Stand.Bereit -> if (!darf) TextButton(onClick = {
                    Aktualisierung.bitteUmErlaubnis(context)
                }) {
                    // With permission this branch shows no button, because the effect in
                    // Aktualisierungen starts the installation by itself.
                    Text("Erlauben")
                }

                // Mit Freigabe die Installation erneut starten, sonst die Freigabe
                // erbitten.
                is Aktualisierung.Stand.Installiert -> if (darf) TextButton(onClick = {
                    Aktualisierung.installiere(context)
                }) {
                    Text("Erneut starten")
                } else TextButton(onClick = {
                    Aktualisierung.bitteUmErlaubnis(context)
                }) {
                    Text("Erlauben")
                }

                is Aktualisierung.Stand.Fehler -> TextButton(onClick = {
                    when {
                        // Retrying resumes at the furthest step reached. A kept file means install
                        // it, or ask for permission first. A known version means download it
                        // again. Otherwise it searches anew.
                        stand.datei != null -> if (darf) {
                            Aktualisierung.installiere(context)
                        } else {
                            Aktualisierung.bitteUmErlaubnis(context)
                        }

                        stand.version != null -> Aktualisierung.lade(context)
                        else -> Aktualisierung.suche(context)
                    }
                }) { Text("Erneut versuchen") }

                // A running search or download offers nothing to confirm, so the button slot stays
                // empty.
                Aktualisierung.Stand.Fragt, is Aktualisierung.Stand.Laedt -> {}
            }
        },
        dismissButton = { TextButton(onClick = onSchliessen) { Text("Schließen") } },
        title = {
            Text(
                when (stand) {
                    is Aktualisierung.Stand.Neu -> "Neue Fassung"
                    is Aktualisierung.Stand.Laedt -> "Update lädt"
                    is Aktualisierung.Stand.Bereit, is Aktualisierung.Stand.Installiert -> "Update installieren"
                    is Aktualisierung.Stand.Fehler -> "Update ging nicht"
                    else -> "Version & Update"
                },
            )
        },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // This line appears above the state text in every Stand.
                Text("Installiert: Loge Music 0.12.1")

                when (stand) {
                    Aktualisierung.Stand.Ruhe -> Text("Noch nicht nachgesehen.", color = grau)

                    Aktualisierung.Stand.Fragt -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Kleiner Kreisel neben der Zeile, die sagt, was gerade passiert.
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Suche nach Updates …")
                    }

                    Aktualisierung.Stand.Aktuell -> Text("Das ist die neueste Fassung.", color = grau)

                    is Aktualisierung.Stand.Neu -> {
                        Text("Neu: ${stand.version}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "Beim Installieren hält die Musik kurz an. Android fragt einmal nach – " +
                                "danach Loge Music wieder öffnen.",
                            color = grau,
                            style = klein,
                        )
                    }

                    is Aktualisierung.Stand.Laedt -> {
                        // Copying to a local val lets the progress lambda below use the value as
                        // non-null after the null check. Example: 0.375 becomes " 37 %" because
                        // toInt truncates.
                        val anteil = stand.anteil
                        Text(
                            "Lädt ${stand.version} …" +
                                (anteil?.let { " ${(it * 100).toInt()} %" } ?: ""),
                        )
                        // An unknown share shows an indeterminate bar, and a known share shows a
                        // determinate one.
                        if (anteil == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else {
                            LinearProgressIndicator(
                                progress = { anteil },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }

                    is Aktualisierung.Stand.Bereit -> {
                        // Mit Freigabe läuft die Installation schon an.
                        if (darf) Text("${stand.version} ist geladen und wird installiert …") else {
                            // Without permission the text asks for it, matching the "Erlauben"
                            // button above.
                            Text("${stand.version} ist geladen.")
                            Text(
                                "Android muss einmal erlauben, dass Loge Music Updates installiert: " +
                                    "Auf „Erlauben“ tippen, „Dieser Quelle vertrauen“ (oder „Aus dieser Quelle " +
                                    "zulassen“) einschalten und zurückkommen.",
                                color = grau,
                                style = klein,
                            )
                        }
                    }

                    is Aktualisierung.Stand.Installiert -> if (darf) {
                        // With permission the user can restart the install prompt without
                        // downloading again. Without it, the same permission hint as for Bereit is
                        // shown.
                        Text("${stand.version} ist geladen.")
                        Text(
                            "Android fragt jetzt, ob aktualisiert werden soll. Kam keine Frage oder " +
                                "wurde sie abgebrochen: hier erneut starten – die Datei ist schon geladen.",
                            style = klein,
                        )
                    } else {
                        // This is the same text as for Bereit without permission, so both paths
                        // explain the same system setting.
                        Text("${stand.version} ist geladen.")
                        Text(
                            "Android muss einmal erlauben, dass Loge Music Updates installiert: " +
                                "Auf „Erlauben“ tippen, „Dieser Quelle vertrauen“ (oder „Aus dieser Quelle " +
                                "zulassen“) einschalten und zurückkommen.",
                            color = grau,
                            style = klein,
                        )
                    }

                    is Aktualisierung.Stand.Fehler -> Text(
                        stand.text,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
