/*
 * Joins several recordings into one WAV file and returns the speichereWav string, or a failed
 * Result if anything throws.
 */
package de.mireria.musik

/**
 * Speichert die zusammengefügten Mitschnitte als WAV-Datei.
 */
internal fun Musikdienst.wavSpeichern(
    mitschnitte: List<Messbuch.Mitschnitt>,
    a: UebergangsPlaner.Titel
): Result<String> = runCatching {
    // Samples are concatenated in list order, so an empty list gives an empty array.
    val aufnahme = mitschnitte.flatMap { it.pcm.asList() }.toShortArray()
    // Sample rate and channel count come from title a alone.
    AutomixMessung.speichereWav(this, aufnahme, a.mp3.abtastrate, a.mp3.kanaele)
}
