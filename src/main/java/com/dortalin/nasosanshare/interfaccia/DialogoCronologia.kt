/*
 * Shows the transfer history held by Cronologia in a dialog and offers a guarded way to clear it.
 * DialogoCronologia reads the entries into local state and lists each one through RigaCronologia.
 * Clearing goes through a second confirmation dialog, which then re-reads the list so the view
 * matches what is stored. The caller closes the main dialog through onChiudi.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.cronologia.Cronologia

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Day-first pattern with a 24-hour clock and a fixed Italian locale, so the output does not follow
 * the device locale.
 */
private val formatoDataOra = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)

@Composable
fun DialogoCronologia(onChiudi: () -> Unit) {
    // The list is read once and remembered, so it does not refresh while the dialog is open,
    // except when the clear action below reassigns it.
    var voci by remember { mutableStateOf(Cronologia.elencoVoci()) }
    var mostraConferma by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            if (voci.isNotEmpty()) {
                // Shown only when there is something to clear; it only raises the confirmation
                // flag and deletes nothing itself.
                Button(
                    onClick = { mostraConferma = true },
                    colors = ButtonDefaults.buttonColors(containerColor = Colori.errore)
                ) { Text("Svuota") }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Chiudi") }
        },
        title = { Text("Cronologia") },
        text = {
            if (voci.isEmpty()) {
                Text("Nessun trasferimento registrato.")
            } else {
                // The fixed height keeps a long history scrollable inside the dialog instead of
                // stretching it.
                LazyColumn(modifier = Modifier.height(320.dp)) {
                    items(voci) { voce -> RigaCronologia(voce) }
                }
            }
        }
    )

    // Confirmation before clearing the history
    if (mostraConferma) {
        // Dismissing or answering No only drops the flag. Only Sì clears storage and then re-reads
        // voci, so the main dialog switches to the empty message and hides Svuota.
        AlertDialog(
            onDismissRequest = { mostraConferma = false },
            confirmButton = {
                Button(
                    onClick = {
                        Cronologia.svuotaCronologia()
                        voci = Cronologia.elencoVoci()
                        mostraConferma = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Colori.errore)
                ) { Text("Sì") }
            },
            dismissButton = {
                OutlinedButton(onClick = { mostraConferma = false }) { Text("No") }
            },
            title = { Text("Sicuro di voler svuotare?") },
            text = { Text("Tutti i trasferimenti registrati verranno eliminati.") }
        )
    }
}

@Composable
private fun RigaCronologia(voce: Cronologia.VoceCronologia) {
    // Any direction other than INVIATO is labelled as received.
    val simbolo = if (voce.direzione == Cronologia.Direzione.INVIATO) "Inviato a" else "Ricevuto da"
    // This when has no else branch, so it must cover every Esito value; a new value would need a
    // label here.
    val esitoTesto = when (voce.esito) {
        Cronologia.Esito.COMPLETATO -> "OK"
        Cronologia.Esito.RIFIUTATO -> "Rifiutato"
        Cronologia.Esito.FALLITO -> "Errore"
    }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // Timestamp on a small first line in the note colour.
        Text(formatoDataOra.format(voce.timestamp), color = Colori.nota, fontSize = 11.sp)
        Text(
            "$simbolo ${voce.nomeAltroDispositivo} - $esitoTesto",
            color = Colori.testoPrincipale,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // File names are joined with commas, so a.jpg and b.pdf become "a.jpg, b.pdf"; an empty
        // list gives an empty line.
        Text(voce.nomiFile.joinToString(", "), color = Colori.testoPrincipale, fontSize = 12.sp)
    }
    // The divider follows every row, the last one included.
    HorizontalDivider(modifier = Modifier.padding(top = 4.dp))
}
