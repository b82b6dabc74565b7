/*
 * Builds the Anzeige for context z: an own list shows its entries with positions, every other
 * context shows its stuecke without positions.
 */
package de.mireria.musik

/** Lädt, was die Seite zeigt: bei einer eigenen Liste ihre Einträge samt Positionen, sonst die
 *  Stücke des Zusammenhangs. */
internal suspend fun anzeigeLaden(
    z: String,
    listen: Wiedergabelisten,
    bibliothek: Bibliothek,
    sortierungen: Sortierungen,
): Anzeige {
    // The key is the text after the first colon, so "liste:a:b" looks up "a:b"; an unknown or
    // non-own list goes to the else branch.
    val liste = if (Zusammenhang.art(z) == "liste") listen.zu(z.substringAfter(':')) else null
    return if (liste != null && liste.eigen) {
        val paare = listen.eintraege(liste)
        Anzeige(z, paare.map { it.second }, paare.map { it.first })
    } else {
        Anzeige(z, Zusammenhang.stuecke(z, bibliothek, listen, sortierungen), null)
    }
}
