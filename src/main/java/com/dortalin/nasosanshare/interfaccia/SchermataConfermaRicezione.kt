/*
 * Shows a confirmation dialog for an incoming multi-file session and carries out the user's
 * choice. The composable keeps the password, error message and refused flag as remembered state
 * and passes them to accetta or rifiuta. Those helpers can write back to that state, which keeps
 * the dialog open in a final "Chiudi" form instead of closing it. accetta checks free space at the
 * configured destination before confirming, while rifiuta refuses the session and reports every
 * file as refused. Both paths record the outcome through registraEsito.
 */
package com.dortalin.nasosanshare.interfaccia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.ConsegneInAttesa
import com.dortalin.nasosanshare.RegistroConsegne
import com.dortalin.nasosanshare.controlliricezione.ControlliRicezione
import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.trasferimento.Trasferimento

/**
 * Dialog che chiede conferma o rifiuto della ricezione di piu' file. Supporta entrambe le modalita': conferma semplice
 * e password.
 */
@Composable
fun SchermataConfermaRicezione(
    sessione: Trasferimento.SessioneTrasferimento,
    nomeMittente: String,
    idRete: String,
    alConcluso: () -> Unit
) {
    // The password survives recompositions and is only read when the session is in PASSWORD mode.
    val password = remember { mutableStateOf("") }
    val messaggioErrore = remember { mutableStateOf<String?>(null) }
    // Once true, the password field and the Rifiuta button disappear and the confirm button
    // becomes Chiudi, so the session cannot be accepted or refused a second time.
    val rifiutata = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Total size across all files, used for the space check, the history entry and the space error
    // text; for example, files of 1000 and 2048 bytes give 3048.
    val byteTotali = sessione.file.sumOf { it.dimensione }

    // The empty dismiss handler means back or tapping outside does not close the dialog; it ends
    // only through alConcluso.
    AlertDialog(
        onDismissRequest = { },
        title = { Text("Ricezione file da $nomeMittente") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                sessione.file.forEach { file ->
                    Text("${file.percorsoRelativo} - ${formattaDimensioneRicezione(file.dimensione)}")
                }
                if (!rifiutata.value && sessione.modalita == Trasferimento.ModalitaConferma.PASSWORD) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("Password") }
                    )
                }
                if (messaggioErrore.value != null) {
                    Text(messaggioErrore.value ?: "")
                }
            }
        },
        confirmButton = {
            if (rifiutata.value) {
                // Chiudi only appears after the session has already been refused, so it just
                // closes the dialog.
                Button(onClick = alConcluso) { Text("Chiudi") }
            } else {
                Button(onClick = {
                    if (sessione.modalita == Trasferimento.ModalitaConferma.PASSWORD) {
                        // A wrong password refuses the whole session at once with a message, with
                        // no retry.
                        if (Reti.verificaPasswordTrasferimento(idRete, password.value)) {
                            accetta(byteTotali, context, sessione, idRete, alConcluso, nomeMittente, messaggioErrore, rifiutata)
                        } else {
                            rifiuta(context, sessione, alConcluso, nomeMittente, byteTotali, messaggioErrore, rifiutata, "Password errata.")
                        }
                    } else {
                        accetta(byteTotali, context, sessione, idRete, alConcluso, nomeMittente, messaggioErrore, rifiutata)
                    }
                }) { Text("Accetta") }
            }
        },
        dismissButton = {
            if (!rifiutata.value) {
                OutlinedButton(onClick = {
                    rifiuta(context, sessione, alConcluso, nomeMittente, byteTotali, messaggioErrore, rifiutata, null)
                }) { Text("Rifiuta") }
            }
        }
    )
}

// Registra l'esito di una sessione in cronologia, se attiva.
private fun registraEsito(
    sessione: Trasferimento.SessioneTrasferimento,
    nomeMittente: String,
    byteTotali: Long,
    esito: Cronologia.Esito
) {
    // When history is disabled nothing is recorded for either outcome.
    if (!Impostazioni.eCronologiaAttiva()) return
    Cronologia.registraVoce(
        Cronologia.VoceCronologia(
            sessione.idSessione,
            sessione.idMittente,
            nomeMittente,
            Cronologia.Direzione.RICEVUTO,
            sessione.file.map { it.percorsoRelativo },
            byteTotali,
            esito
        )
    )
}

// Conferma la sessione verso la cartella di destinazione solo se c'e' spazio sufficiente; altrimenti la rifiuta e
// mostra il motivo.
private fun accetta(
    byteTotali: Long,
    context: Context,
    sessione: Trasferimento.SessioneTrasferimento,
    idRete: String,
    alConcluso: () -> Unit,
    nomeMittente: String,
    messaggioErrore: MutableState<String?>,
    rifiutata: MutableState<Boolean>
) {
    val uriDestinazione = Impostazioni.leggiCartellaDestinazione()

    // When space is insufficient, the session is refused and logged as FALLITO rather than
    // RIFIUTATO, and the dialog stays open showing the reason. Unlike rifiuta, this path does not
    // mark the files as refused or notify the sender per file.
    if (!ControlliRicezione.eSpazioSufficiente(uriDestinazione, byteTotali)) {
        Trasferimento.rifiutaSessione(context, sessione.idSessione)
        registraEsito(sessione, nomeMittente, byteTotali, Cronologia.Esito.FALLITO)
        messaggioErrore.value = ControlliRicezione.messaggioRifiutoSpazio(byteTotali, uriDestinazione)
        rifiutata.value = true
        return
    }

    // Only files already in state COMPLETATO after this call are marked published and reported to
    // the sender. Other files get no notice here.
    Trasferimento.confermaSessione(context, sessione.idSessione, uriDestinazione)

    // Registra l'utilizzo del dispositivo mittente sulla rete.
    RuoloServer.registraUtilizzoDispositivo(idRete, sessione.idMittente)

    // Segna come pubblicati i file completati e ne comunica l'esito al mittente.
    sessione.file.forEach { file ->
        if (file.stato == Trasferimento.StatoFile.COMPLETATO) {
            RegistroConsegne.segnaPubblicato(file.hashAtteso)
            ConsegneInAttesa.inviaConsegnaEsito(
                sessione.idMittente, file.hashAtteso, file.percorsoRelativo, "pubblicato"
            )
        }
    }

    // This is the only accetta path that closes the dialog directly.
    registraEsito(sessione, nomeMittente, byteTotali, Cronologia.Esito.COMPLETATO)
    alConcluso()
}

// Rifiuta la sessione e registra l'esito. Senza messaggio chiude il dialog, altrimenti mostra il messaggio.
private fun rifiuta(
    context: Context,
    sessione: Trasferimento.SessioneTrasferimento,
    alConcluso: () -> Unit,
    nomeMittente: String,
    byteTotali: Long,
    messaggioErrore: MutableState<String?>,
    rifiutata: MutableState<Boolean>,
    messaggio: String?
) {
    // Every file is marked refused and reported, whatever its state.
    Trasferimento.rifiutaSessione(context, sessione.idSessione)
    // Segna come rifiutati tutti i file della sessione e lo comunica al mittente.
    sessione.file.forEach { file ->
        RegistroConsegne.segnaRifiutato(file.hashAtteso)
        ConsegneInAttesa.inviaConsegnaEsito(
            sessione.idMittente, file.hashAtteso, file.percorsoRelativo, "rifiutato"
        )
    }
    registraEsito(sessione, nomeMittente, byteTotali, Cronologia.Esito.RIFIUTATO)
    // A null message means the user pressed Rifiuta, so the dialog closes at once. A message, such
    // as a wrong password, keeps it open in refused form.
    if (messaggio == null) {
        alConcluso()
    } else {
        messaggioErrore.value = messaggio
        rifiutata.value = true
    }
}

/**
 * Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example, 1536 gives
 * 1.5 KB and 5 gives 5.0 B. Sizes of 1024 TB and above stay in TB. String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
fun formattaDimensioneRicezione(bytes: Long): String {
    val unita = arrayOf("B", "KB", "MB", "GB", "TB")
    var valore = bytes.toDouble()
    var indice = 0
    // The index bound keeps unita[indice] inside the array however large the input is.
    while (valore >= 1024.0 && indice < unita.size - 1) {
        valore /= 1024.0
        indice++
    }
    return String.format("%.1f %s", valore, unita[indice])
}
