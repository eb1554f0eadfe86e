/*
 * Robolectric UI tests that drive MainActivity through the Compose rule: switching tabs, flipping
 * a settings switch, opening and leaving the manual, refusing an empty device name, and accepting
 * a pending incoming session. Settings, networks and sessions live in state read straight from
 * Impostazioni, Trasferimento and StatoRicezione, so each test checks the UI action against that
 * state.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dortalin.nasosanshare.MainActivity
import com.dortalin.nasosanshare.StatoRicezione
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SchermiTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    /**
     * onNode needs exactly one match, and the isSelectable filter keeps a tab label from also
     * matching ordinary text with the same words.
     */
    private fun scheda(nome: String) = regola.onNode(hasText(nome) and isSelectable())

    @Test
    fun leTreSchedeSiAprono() {
        // Each tab is identified by a label only its own screen shows, so a click that fails to
        // switch tabs makes assertExists fail.
        scheda("Reti").performClick()
        regola.onNodeWithText("Nuova rete").assertExists()
        scheda("Impostazioni").performClick()
        regola.onNodeWithText("CARTELLA DESTINAZIONE").assertExists()
        scheda("Trasferisci").performClick()
        regola.onNodeWithText("Destinatari:").assertExists()
    }

    @Test
    fun interruttoreCambiaImpostazioni() {
        scheda("Impostazioni").performClick()
        val prima = Impostazioni.eCronologiaAttiva()
        // The switch row may be off screen, so the scrollable container's scroll-to-node action
        // brings it into view before it is looked up.
        regola.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cronologia trasferimenti"))
        // This relies on the history switch being the only toggleable node on screen at this
        // point; a second one would make onNode fail.
        regola.onNode(isToggleable()).performClick()
        regola.waitForIdle()
        // The test compares with the negation of the starting value, so it passes whichever value
        // the settings held before.
        assertEquals(!prima, Impostazioni.eCronologiaAttiva())
    }

    @Test
    fun manualeSiApreETornaIndietro() {
        // nell'intestazione stretta il bottone ha larghezza zero: clic tramite la semantica
        regola.onNodeWithText("Manuale").performSemanticsAction(SemanticsActions.OnClick)
        regola.onNodeWithText("1. Cosa fa questa app").assertExists()
        regola.onNodeWithText("Indietro").performClick()
        scheda("Trasferisci").assertExists()
    }

    @Test
    fun nomeDispositivoVuotoRifiutato() {
        scheda("Reti").performClick()
        regola.onNodeWithText("Nuova rete").performClick()
        regola.onNode(hasText("Nome della rete")).performTextInput("Casa")
        regola.onNodeWithText("Crea").performClick()
        // After Crea the device-name field is expected to be prefilled, and clearing it is the
        // empty case that must disable Conferma.
        regola.onNode(hasText("Nome dispositivo")).performTextClearance()
        regola.onNodeWithText("Conferma").assertIsNotEnabled()
        regola.onNode(hasText("Nome dispositivo")).performTextInput("Tablet")
        regola.onNodeWithText("Conferma").assertIsEnabled()
    }

    @Test
    fun confermaRicezioneAccettaSessione() {
        val id = "sessione-test"
        // The file is staged under filesDir/ricezione_in_corso/<session id>, and the size 4 passed
        // below is the byte length of "ciao".
        val staging = File(regola.activity.filesDir, "ricezione_in_corso/$id/nota.txt")
        staging.parentFile!!.mkdirs()
        staging.writeText("ciao")
        val file = Trasferimento.FileTrasferimento("nota.txt", staging.path, 4, "hash",
            stato = Trasferimento.StatoFile.COMPLETATO)
        val sessione = Trasferimento.creaSessioneRicezione(id, "mittente", "io", listOf(file),
            Trasferimento.ModalitaConferma.CONFERMA)
        Trasferimento.terminaRicezioneSessione(id)
        // Publishing the pending session changes state the UI observes, so it runs on the UI
        // thread before the prompt is looked up.
        regola.runOnUiThread { StatoRicezione.pubblicaAttesa(sessione, "Mittente", "rete") }
        regola.onNodeWithText("Ricezione file da Mittente").assertExists()
        regola.onNodeWithText("Accetta").performClick()
        regola.waitForIdle()
        // Accepting must both clear the pending prompt and move the session to CONFERMATA.
        assertNull(StatoRicezione.sessioneInAttesa)
        assertEquals(Trasferimento.StatoSessione.CONFERMATA, sessione.stato)
    }
}
