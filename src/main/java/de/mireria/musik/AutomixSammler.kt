/*
 * Each emitted number, whatever its value, calls regie.vergissVerworfene, then
 * aktualisiereAutomix, then titelbilder.aktualisiere on the service.
 */
package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

class AutomixSammler(private val musikdienst: Musikdienst) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        musikdienst.regie.vergissVerworfene()
        musikdienst.aktualisiereAutomix()
        musikdienst.titelbilder.aktualisiere()
    }
}
