package de.mireria.musik

import android.content.Context

/** Beim Start: prüft, ob der vorhandene Stand überholt ist. */
private suspend fun beimStartUeberholt(app: Context, stand: Aktualisierung.Stand) =
    Aktualisierung.ueberholt(app, stand)
