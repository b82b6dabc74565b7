package de.mireria.musik

/** Stücke, Gruppen und Wiedergabelisten der Mediathek. */
class Daten(
    val alle: List<Stueck>,
    val alben: List<Gruppe>,
    val interpreten: List<Gruppe>,
    val ordner: List<Gruppe>,
    val listen: List<Pair<Wiedergabeliste, Int>>,
)
