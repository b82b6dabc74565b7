package de.mireria.musik

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RadioListeTest {
    @Test
    fun senderlisteAusRawRessourceGruppiert() {
        val radio = Radio.von(RuntimeEnvironment.getApplication())
        assertEquals(listOf("Bundesweit", "Bayern", "Nordrhein-Westfalen"), radio.gruppen)
        assertEquals(listOf("Bayern 1", "BR-Klassik"), radio.inGruppe("Bayern").map(Sender::name))
    }
}
