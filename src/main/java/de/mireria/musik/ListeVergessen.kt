package de.mireria.musik

/** Vergisst die Liste; ein Fehler kommt als fehlgeschlagenes Ergebnis zurück. */
internal suspend fun listeVergessen(listen: Wiedergabelisten, liste: Wiedergabeliste) = runCatching { listen.vergessen(liste.schluessel) }
