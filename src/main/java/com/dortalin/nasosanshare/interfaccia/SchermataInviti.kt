package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dortalin.nasosanshare.StatoInvito
import java.time.Instant
import kotlinx.coroutines.delay

/** Soglia in secondi d'attesa oltre la quale un invito inviato senza risposta compare come RINNOVABILE. */
private const val secondiAttesaRinnovo = 10

/**
 * Lista degli inviti che questo nodo ha mandato per la rete attuale e le rispettive risposte.
 *
 * La lista viene aggiornata a ogni cambio della versione degli inviti e a ogni secondo.
 */
@Composable
fun SchermataInviti(idReteAttiva: String, onChiudi: () -> Unit) {
    // Un tick ogni secondo ricalcola la lista: il marcatore RINNOVABILE di una riga deve comparire
    // da solo allo scattare della soglia, anche in assenza di risposte o rinnovi.
    var tick by remember { mutableStateOf(0) }
    // Runs once while the dialog is shown and is cancelled when it leaves composition, so the
    // endless loop stops on close.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            tick++
        }
    }
    val versioneInviti = StatoInvito.versioneInviti
    // Both keys re-run the filter: versioneInviti after a new reply or renewal, tick every second
    // even with no change.
    val invii = remember(versioneInviti, tick) {
        // Invitations of other networks stay hidden, so every row shown has idRete equal to
        // idReteAttiva.
        StatoInvito.elencoInvitiInviati().filter { it.idRete == idReteAttiva }
    }

    // Without the platform default width, fillMaxSize below takes the whole screen width.
    Dialog(
        onDismissRequest = onChiudi,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Inviti in corso")
            if (invii.isEmpty()) {
                Text("Nessuna risposta ricevuta finora.")
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                items(invii) { voce ->
                    Card(modifier = Modifier.fillMaxSize(), colors = CardDefaults.cardColors()) {
                        Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
                            Text(voce.nomeDispositivo)
                            // Offre il rinnovo soltanto oltre la soglia e senza ancora risposta.
                            val eRinnovabile = voce.esito == StatoInvito.Esito.PENDENTE &&
                                Instant.now()
                                    .minusSeconds(secondiAttesaRinnovo.toLong())
                                    .isAfter(Instant.ofEpochMilli(voce.ultimoAggiornamento))

                            // Sent at 12:00:00, the button appears at 12:00:11, when now minus 10
                            // s (12:00:01) is after the send time; at exactly 10 s isAfter is
                            // still false.
                            if (eRinnovabile) {
                                Text("in attesa da più di $secondiAttesaRinnovo s (possibile rete dormiente)")
                                // Un clic invia di nuovo l'invito a questo dispositivo.
                                Button(onClick = RinnovaInvito(voce, idReteAttiva)) { Text("Rinnova") }
                            }
                        }
                    }
                }
            }

            Button(onClick = onChiudi) { Text("Chiudi") }
        }
    }
}
