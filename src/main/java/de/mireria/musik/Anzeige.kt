package de.mireria.musik

/** Was angezeigt wird: der Zusammenhang, seine Stücke und, falls vorhanden, deren Stellen. */
class Anzeige(val zusammenhang: String, val stuecke: List<Stueck>, val stellen: List<Int>?)
