package de.mireria.musik

import android.content.Context
import java.io.File

/** Installiert die heruntergeladene Datei über eine Sitzung. */
private fun installiereSitzung(app: Context, datei: File) = Aktualisierung.perSitzung(app, datei)
