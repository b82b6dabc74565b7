package de.mireria.musik

import java.io.ByteArrayOutputStream

/**
 * Löst Einträge aus Listen zu normalisierten Dateipfaden auf und bildet Vergleichsschlüssel für Pfade.
 */
object Pfade {

    /** Andere Schreibweisen des internen Speichers, die in [schluessel] auf [INTERN] abgebildet werden. */
    private val ALIASE = listOf("/sdcard", "/mnt/sdcard", "/storage/self/primary", "/mnt/user/0/primary")

    /** Der interne Speicher, auf den die [ALIASE] abgebildet werden. */
    private const val INTERN = "/storage/emulated/0"

    private val SCHEMA = "^[A-Za-z][A-Za-z0-9+.-]+:".toRegex()

    private val LAUFWERK = "^[A-Za-z]:/".toRegex()

    /**
     * Löst [eintrag] (so wie er in der Liste steht) gegen [basis] auf. `file:`-Einträge werden
     * `%`-dekodiert; Einträge mit einem anderen Schema ergeben `null`.
     */
    fun aufloesen(eintrag: String, basis: String): String? {
        var pfad = eintrag.trim()
        if (pfad.startsWith("file:", ignoreCase = true)) {
            pfad = pfad.substring(5)
            if (pfad.startsWith("//")) {
                pfad = pfad.substring(2)
                if (pfad.startsWith("localhost/", ignoreCase = true)) {
                    pfad = pfad.substring("localhost".length)
                }
            }
            pfad = prozentDekodiert(pfad)
        } else if (SCHEMA.containsMatchIn(pfad)) {
            return null
        }
        pfad = pfad.replace('\\', '/')
        if (pfad.isEmpty()) return null
        if (!pfad.startsWith("/") && !LAUFWERK.containsMatchIn(pfad)) {
            pfad = "${basis.trimEnd('/')}/$pfad"
        }
        return normalisiere(pfad)
    }

    /** `.` und `..` aus dem Pfad auflösen (`..` über die Wurzel hinaus verfliegt). */
    fun normalisiere(pfad: String): String {
        val absolut = pfad.startsWith("/")
        val teile = ArrayDeque<String>()
        for (teil in pfad.split('/')) when (teil) {
            "", "." -> Unit
            ".." -> if (teile.isNotEmpty()) teile.removeLast()
            else -> teile.addLast(teil)
        }
        return (if (absolut) "/" else "") + teile.joinToString("/")
    }

    /** Vergleichsschlüssel: klein geschrieben und mit den Aliasen auf [INTERN] vereinheitlicht. */
    fun schluessel(pfad: String): String {
        var ergebnis = normalisiere(pfad.replace('\\', '/'))
        for (alias in ALIASE) {
            if (ergebnis == alias || ergebnis.startsWith("$alias/")) {
                ergebnis = INTERN + ergebnis.removePrefix(alias)
                break
            }
        }
        return ergebnis.lowercase()
    }

    /** Wie viele Pfad-Bausteine am Ende übereinstimmen; ein leerer Baustein beendet die Zählung. */
    fun gemeinsamesEnde(a: String, b: String): Int {
        val ta = a.split('/').reversed()
        val tb = b.split('/').reversed()
        var n = 0
        while (n < ta.size && n < tb.size && ta[n] == tb[n] && ta[n].isNotEmpty()) n++
        return n
    }

    private fun prozentDekodiert(text: String): String {
        if ('%' !in text) return text
        val ausgabe = ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            if (text[i] == '%' && i + 2 < text.length &&
                text[i + 1].digitToIntOrNull(16) != null && text[i + 2].digitToIntOrNull(16) != null
            ) {
                ausgabe.write(text.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Alles bis zum nächsten `%` unverändert als UTF-8 übernehmen.
                val ende = (i + 1 until text.length).firstOrNull { text[it] == '%' } ?: text.length
                ausgabe.write(text.substring(i, ende).toByteArray(Charsets.UTF_8))
                i = ende
            }
        }
        return ausgabe.toString("UTF-8")
    }
}
