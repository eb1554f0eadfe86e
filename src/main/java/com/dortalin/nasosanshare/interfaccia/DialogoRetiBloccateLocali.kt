/*
 * Shows a dialog that lists the networks this device has blocked from sending it automatic
 * invites, and lets the user unblock one or block one of the discovered networks. Both lists are
 * loaded from `RetiBloccateLocali` and `RuoloServer` inside `remember` blocks keyed on the integer
 * `versione`. Every block or unblock action first changes the store and then increments
 * `versione`, which makes both lists reload. A flag opens a second picker dialog on top of this
 * one, and the choice made there is written back through `bloccaPermanente`.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Testi del dialogo di gestione delle reti locali bloccate: titolo e
 * contenuto dei pulsanti.
 */
internal val retiBloccateTitle: @Composable () -> Unit = { Text("Reti bloccate") }

internal val bloccaReteButtonText: @Composable RowScope.() -> Unit =
    { Text("Blocca rete...") }

internal val chiudiButtonText: @Composable RowScope.() -> Unit = { Text("Chiudi") }

internal val sbloccaButtonText: @Composable RowScope.() -> Unit = { Text("Sblocca") }

/**
 * Dialogo con l'elenco delle reti bloccate localmente da questo dispositivo: da qui si puo'
 * sbloccare una rete, oppure bloccarne una tra quelle scoperte.
 */
@Composable
fun DialogoRetiBloccateLocali(onChiudi: () -> Unit) {
    // Ricalcolato a ogni blocco/sblocco, cosi' l'elenco si aggiorna dopo ogni azione.
    var versione by remember { mutableStateOf(0) }
    // The list is a snapshot taken for the current `versione` value, so changes made to the store
    // from elsewhere while the dialog is open only appear after the next action here or when the
    // dialog is reopened.
    val bloccate = remember(versione) { RetiBloccateLocali.elenco() }

    // Solo le reti scoperte non gia' bloccate, per non offrire una ri-selezione inutile.
    val scoperteBloccabili = remember(versione) {
        // Filtering by `idRete` through `eBloccataPerInvito` means that if A and B have been
        // discovered and A is already blocked, only B is offered.
        RuoloServer.retiScoperteElenco()
            .filterNot { RetiBloccateLocali.eBloccataPerInvito(it.idRete) }
    }

    // When true, the picker is drawn after the `AlertDialog`, so it appears above it.
    var mostraSceltaRete by remember { mutableStateOf(false) }
    // Kept across recompositions so the formatter is not rebuilt for every row; the pattern has no
    // year and uses the device's default time zone, for example 0 ms shows as 01/01 00:00 under
    // UTC.
    val formato = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }

    // The confirm button does not block anything by itself; it only sets the flag that opens the
    // picker.
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(onClick = { mostraSceltaRete = true }) { Text("Blocca rete") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Chiudi") }
        },
        title = { Text("Reti bloccate localmente") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Reti da cui questo dispositivo non riceve piu' inviti automatici " +
                        "(elenco locale, non condiviso)."
                )
                // An empty store shows a single line instead of an empty scrolling list.
                if (bloccate.isEmpty()) {
                    Text("Nessuna rete bloccata.")
                } else {
                    LazyColumn {
                        items(bloccate) { voce ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            ) {
                                // Weight 1f lets the name column take all the free width, which
                                // pushes the Sblocca button to the right edge.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(voce.nomeRete, style = MaterialTheme.typography.bodyMedium)
                                    // `bloccataDaEpochMs` is formatted with the shared `formato`.
                                    Text(
                                        "bloccata dal ${formato.format(Date(voce.bloccataDaEpochMs))}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                // Unblocking comes before `versione++`, so the recomputed
                                // `remember` blocks read the store after the change; the network
                                // then also becomes a candidate again in `scoperteBloccabili`.
                                TextButton(
                                    onClick = {
                                        RetiBloccateLocali.sblocca(voce.idRete)
                                        versione++
                                    }
                                ) { Text("Sblocca") }
                            }
                        }
                    }
                }
            }
        }
    )

    // The picker receives the already filtered `scoperteBloccabili`. On selection it blocks
    // permanently, saving the display name, closes itself and increments `versione`, so the new
    // entry appears in the list and drops out of the candidates.
    if (mostraSceltaRete) {
        DialogoSceltaElenco(
            titolo = "Blocca rete",
            elenco = scoperteBloccabili,
            testoVuoto = "Nessuna rete scoperta disponibile da bloccare (nessuna trovata per ora, o gia' tutte bloccate).",
            etichetta = { it.nome },
            onChiudi = { mostraSceltaRete = false },
            onScelto = { rete ->
                RetiBloccateLocali.bloccaPermanente(rete.idRete, nomeRete = rete.nome)
                mostraSceltaRete = false
                versione++
            }
        )
    }
}
