package com.dortalin.nasosanshare.interfaccia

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
}
