package com.dortalin.nasosanshare.interfaccia

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dortalin.nasosanshare.MainActivity
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchermataRetiTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    /** "Nuova rete" crea una rete che compare nella scheda Reti; "Crea" resta spento col nome vuoto. */
    @Test fun nuovaReteCompareNelleReti() {
        regola.onNodeWithText("Reti").performClick()
        regola.onNodeWithText("Nuova rete").performClick()
        regola.onNodeWithText("Crea").assertIsNotEnabled()
        regola.onNode(hasSetTextAction()).performTextInput("   ")
        regola.onNodeWithText("Crea").assertIsNotEnabled()
        regola.onNode(hasSetTextAction()).performTextInput("Ufficio")
        regola.onNodeWithText("Crea").assertIsEnabled().performClick()
        // Al primo uso la rete diventa attiva solo dopo la conferma del nome del dispositivo.
        if (regola.onAllNodesWithText("Nome di questo dispositivo").fetchSemanticsNodes().isNotEmpty()) {
            regola.onNodeWithText("Conferma").performClick()
        }
        regola.onNodeWithText("Ufficio (attiva)").assertExists()
        assertTrue(Reti.elencoOrdinato().any { it.nome == "Ufficio" && it.eProprietario })
    }

    /** Una rete trovata con il nome della rete attiva ma un altro id passa dalla verifica d'ingresso. */
    @Test fun reteTrovataOmonimaDellAttivaVieneVerificata() {
        val attiva = Reti.creaRete("Casa", null, null)
        Reti.impostaReteAttiva(attiva.idRete)
        val entrate = mutableListOf<String>()
        val trovata = RuoloServer.ReteScoperta("altra-casa", "casa", "casa", false, "127.0.0.1")
        regola.runOnUiThread { regola.activity.setContent { DialogoEntraReteScoperta(trovata, {}, { entrate += it }) } }
        regola.onNodeWithText("Entra").performClick()
        // Nessun dispositivo all'indirizzo conosce quella rete: la verifica non riesce e non si entra.
        regola.waitUntil(15_000) { regola.onAllNodesWithText("Verifica...").fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), entrate)
    }
}
