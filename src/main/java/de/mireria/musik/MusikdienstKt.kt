package de.mireria.musik

internal fun zahl(anzahl: Int): String =
    if (anzahl == 1) "1 Eintrag" else "$anzahl Einträge"

/** Den Ausschnitt `seite` zur Seitengröße [groesse] einer Liste; bei `groesse <= 0` oder `Int.MAX_VALUE` die ganze Liste. */
internal fun <T> seite(liste: List<T>, seite: Int, groesse: Int): List<T> {
    if (groesse <= 0 || groesse == Int.MAX_VALUE) return liste
    val von = seite.toLong() * groesse
    if (von >= liste.size) return emptyList()
    val bis = minOf(liste.size, (von + groesse).toInt())
    return liste.subList(von.toInt(), bis)
}
