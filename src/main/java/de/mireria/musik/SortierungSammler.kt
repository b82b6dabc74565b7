package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

/** Beobachtet die Sortiereinstellungen: meldet alles neu und ordnet neu. */
class SortierungSammler(
    private val musikdienst: Musikdienst
) : FlowCollector<Map<String, Sortierung>> {

    override suspend fun emit(value: Map<String, Sortierung>) {
        musikdienst.meldeAlles()
        musikdienst.ordneNeu()
    }
}
