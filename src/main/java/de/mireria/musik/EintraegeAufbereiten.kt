/*
 * Turns history entries into untyped rows of two shapes. Podcast entries give context, path and
 * next episode ID. All others give context, stueckId, path and the zuEnde result.
 */
package de.mireria.musik

/**
 * Bildet jeden Verlaufseintrag auf eine Liste seiner Kenndaten ab.
 *
 * Bei Podcasts kommt die ID der Folge aus [Zusammenhang.weiter] hinzu.
 */
internal fun Musikdienst.eintraegeAufbereiten(liste: List<Verlauf.Eintrag>, gruppe: Int):
        List<List<Any?>> = liste.map { eintrag ->
    if (Zusammenhang.art(eintrag.zusammenhang) == "podcast") {
        // Only an Episode result yields an ID, and a null folge or any other result gives null.
        val weiter = Zusammenhang.weiter(
            eintrag, bibliothek, listen, radio, podcasts, sortierungen, wiederholungKopie)
        // Here index 1 is pfad, while in the other shape it is stueckId, so readers must check the
        // kind first.
        listOf(
            eintrag.zusammenhang,
            eintrag.pfad,
            when (weiter) {
                is Zusammenhang.Weiter.Episode -> weiter.folge?.id
                else -> null
            })
    }
    else listOf(
        eintrag.zusammenhang, eintrag.stueckId, eintrag.pfad,
        Zusammenhang.zuEnde(eintrag, bibliothek, podcasts))
}
