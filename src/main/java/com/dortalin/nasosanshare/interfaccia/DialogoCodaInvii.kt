/*
 * Shows a Compose alert dialog listing the pending sends from
 * CodaInviiSospesi.elencoTuttiInAttesa, each with a retry button and a remove button. The list is
 * read once and cached with remember, keyed on a local counter. Only the remove button bumps that
 * counter, so the queue is re-read after a removal but not after a retry.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

import com.dortalin.nasosanshare.GestoreInvio
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi

/**
 * ## DialogoCodaInvii — lista degli invii in coda con ritenta/rimuovi.
 *
 * Mostra tutti gli [invii sospesi][CodaInviiSospesi]. Per ogni voce offre due
 * azioni immediate:
 *  - **Ritenta ora** → [GestoreInvio.ritentaOra].
 *  - **Rimuovi** → [CodaInviiSospesi.rimuoviDallaCoda].
 */
@Composable
internal fun DialogoCodaInvii(onChiudi: () -> Unit) {
    // Only changes to this counter matter, not its value: going from 0 to 1 after the first
    // removal invalidates the cached list below.
    var rifresca by remember { mutableStateOf(0) }
    // Rilegge la lista a ogni variazione del contatore `rifresca`
    // (incrementato dall'azione rimuovi qui sotto).
    val voci = remember(rifresca) { CodaInviiSospesi.elencoTuttiInAttesa() }

    // Both the Chiudi button and a dismissal outside the dialog call the same onChiudi, so the
    // caller decides whether the dialog goes away.
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            TextButton(onClick = onChiudi) { Text("Chiudi") }
        },
        title = {
            Text(
                "Coda invii",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            if (voci.isEmpty()) {
                // Reflects the queue as of the last read, not its live state.
                Text("Nessun invio in coda.")
            } else {
                LazyColumn {
                    items(voci) { voce ->
                        Column {
                            // Each entry is identified to the user only by its session id, shown
                            // as text.
                            Text(voce.idSessione.toString())
                            Row {
                                // The counter is not touched here, so any change this retry makes
                                // to the queue shows only after the next removal or when the
                                // dialog is opened again.
                                TextButton(onClick = {
                                    GestoreInvio.ritentaOra(voce.idSessione)
                                }) { Text("Ritenta ora") }
                                // The removal runs in the same click handler as the increment, so
                                // the re-read it triggers already sees the shorter queue.
                                TextButton(onClick = {
                                    CodaInviiSospesi.rimuoviDallaCoda(voce.idSessione)
                                    rifresca += 1
                                }) { Text("Rimuovi") }
                            }
                        }
                    }
                }
            }
        }
    )
}
