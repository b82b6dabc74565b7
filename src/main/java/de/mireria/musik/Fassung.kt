package de.mireria.musik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

/**
 * Update-Eintrag für die Einstellungen: Beschriftung aus dem beobachteten [Aktualisierung.Stand]
 * und die Aktion zum Öffnen.
 */
@Composable
internal fun aktualisierungsEintrag(onOeffnen: () -> Unit): Pair<String, () -> Unit> =
    aktualisierungsMenue(Aktualisierung.stand.collectAsState().value) to onOeffnen

/** Zeigt den Aktualisierungs-Dialog, solange [offen] gilt. */
@Composable
internal fun AktualisierungsFenster(offen: Boolean, onOffen: (Boolean) -> Unit) =
    Aktualisierungen(offen, onOffen)
