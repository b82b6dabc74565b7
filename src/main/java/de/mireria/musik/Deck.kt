package de.mireria.musik

/** Zustand eines Decks: Titel, Zeit, Wiedergabe, Pegel, Platz und Hinweis. */
internal class Deck(
    val titel: Laufwelle.Titel,
    val zeit: Double,
    val laeuft: Boolean,
    val pegel: Float,
    val platz: Int,
    val hinweis: String,
)
