/*
 * Suspending helper that passes werte unchanged to musikdienst.listeZu and returns its list.
 */
package de.mireria.musik

suspend fun listeLaden(musikdienst: Musikdienst, werte: String): List<Stueck> =
    musikdienst.listeZu(werte)
