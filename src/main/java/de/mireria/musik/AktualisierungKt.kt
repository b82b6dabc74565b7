/*
 * Compares version strings by their number parts, and the first part that differs decides. So
 * "1.10" is newer than "1.9", while "1.2-beta" against "1.2.0" is not newer.
 */
@file:JvmName("AktualisierungKt")

package de.mireria.musik

/** Ob die Serverversion Teil für Teil größer ist als die installierte; fehlende Teile zählen als 0. */
fun istNeuer(server: String, installiert: String): Boolean {
    val a = zahlenteile(server)
    val b = zahlenteile(installiert)
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    // When all parts are equal, the server version is not newer.
    return false
}

/** Die Zahlenteile vor dem ersten '-'; andere Zeichen werden übergangen, Teile ohne Zahl zählen als 0. */
private fun zahlenteile(version: String): List<Int> =
    version.substringBefore('-').trim().split('.').map { teil ->
        teil.filter { it.isDigit() }.toIntOrNull() ?: 0
    }
