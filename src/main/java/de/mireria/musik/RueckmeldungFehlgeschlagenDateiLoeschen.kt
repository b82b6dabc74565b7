package de.mireria.musik

import java.io.File

/** Ist die Rückmeldung fehlgeschlagen, wird die Datei gelöscht. */
internal fun rueckmeldungFehlgeschlagenDateiLoeschen(d: File) { d.delete() }
