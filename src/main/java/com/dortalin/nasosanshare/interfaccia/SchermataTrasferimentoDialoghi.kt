/*
 * Composables for the transfer screen: a progress panel with pause and stop buttons, and a set of
 * dialogs. The panel reads the shared state objects StatoControlli, StatoInvio and
 * StatoProgressoRicezione directly, and sends its button presses to Trasferimento. The caller owns
 * the state of the first three dialogs, passing flags or a message in and closing them through its
 * callbacks. The send-result dialog is driven only by StatoInvio.messaggioEsito, and it stays
 * until StatoInvio.confermaEsitoLetto is called. Each dialog has its own condition, so several can
 * be composed at once.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.R
import com.dortalin.nasosanshare.trasferimento.StatoControlli
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.StatoProgressoRicezione
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.File

/**
 * Barra di avanzamento e controlli pausa/interrompi, visibile mentre
 * i controlli di trasferimento sono attivi.
 */
@Composable
fun PannelloProgressoTrasferimento() {
    // When the controls are inactive nothing is composed, not even an empty column.
    if (StatoControlli.attivo) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Sending takes precedence: if StatoInvio and StatoProgressoRicezione are both in
            // progress, only the send figures appear.
            if (StatoInvio.inCorso) {
                // The percentage is divided by 100f to get the 0..1 fraction the indicator
                // expects; for example, 42 becomes 0.42.
                LinearProgressIndicator(
                    progress = { StatoInvio.percentuale / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Sent and total byte counts both go through formattaDimensioneRicezione, so the
                // two sides of the slash share one format.
                val infoGlobale = "${formattaDimensioneRicezione(StatoInvio.byteInviati)} / ${formattaDimensioneRicezione(StatoInvio.byteTotali)}"
                Text(
                    "${StatoInvio.percentuale}% (totale) - $infoGlobale - tempo residuo ${StatoInvio.testoEta}",
                )
                // Adding one to fileConclusi gives the one-based position of the current file, so
                // with 2 files done out of 5 the line reads "File 3 di 5".
                Text(
                    "File ${StatoInvio.fileConclusi + 1} di ${StatoInvio.fileTotali}: ${StatoInvio.nomeFileCorrente} - ${StatoInvio.percentualeFile}% - tempo residuo ${StatoInvio.testoEtaFile}",
                )
            } else if (StatoProgressoRicezione.inCorso) {
                // Receive progress uses the same percentage-to-fraction mapping and the same
                // layout as the send branch.
                LinearProgressIndicator(
                    progress = { StatoProgressoRicezione.percentuale / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                val infoGlobale = "${formattaDimensioneRicezione(StatoProgressoRicezione.byteRicevuti)} / ${formattaDimensioneRicezione(StatoProgressoRicezione.byteTotali)}"
                Text(
                    "${StatoProgressoRicezione.percentuale}% (totale) - $infoGlobale - tempo residuo ${StatoProgressoRicezione.testoEta}",
                )
                // Here too the file count is fileConclusi + 1 against fileTotali, from the receive
                // state.
                Text(
                    "File ${StatoProgressoRicezione.fileConclusi + 1} di ${StatoProgressoRicezione.fileTotali}: ${StatoProgressoRicezione.nomeFileCorrente} - ${StatoProgressoRicezione.percentualeFile}% - tempo residuo ${StatoProgressoRicezione.testoEtaFile}",
                )
            } else {
                // This fallback covers controls that are active while neither progress flag is
                // set, so the panel shows only a generic line and the buttons.
                Text(
                    "Trasferimento in corso...",
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A single button toggles pause; its icon and description follow
                // StatoControlli.inPausa, so a play icon appears while the transfer is paused.
                OutlinedButton(onClick = { Trasferimento.togglePausa() }) {
                    Icon(
                        imageVector = if (StatoControlli.inPausa) Icons.Default.PlayArrow else Icons.Default.Pause,
                        contentDescription = if (StatoControlli.inPausa)
                            stringResource(R.string.cd_riprendi)
                        else
                            stringResource(R.string.cd_pausa),
                        modifier = Modifier.size(18.dp),
                    )
                }
                // Stopping is delegated wholly to Trasferimento.interrompi; the panel goes away
                // only once StatoControlli.attivo becomes false.
                OutlinedButton(onClick = { Trasferimento.interrompi() }) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = stringResource(R.string.cd_interrompi),
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/**
 * Insieme dei dialoghi di trasferimento: avviso sulla condivisione, invito,
 * elenco dei percorsi selezionati con la possibilità di toglierli, esito
 * dell'ultimo invio.
 */
@Composable
fun DialoghiTrasferimento(
    mostraAvvisoCondivisioneSposta: Boolean,
    alChiudiAvviso: () -> Unit,
    messaggioInvito: String?,
    alChiudiInvito: () -> Unit,
    mostraElenco: Boolean,
    alChiudiElenco: () -> Unit,
    percorsiSelezionati: List<String>,
    alTogliPercorso: (String) -> Unit,
) {
    // The notice dialog closes the same way whether it is dismissed outside or confirmed, through
    // alChiudiAvviso.
    if (mostraAvvisoCondivisioneSposta) {
        AlertDialog(
            onDismissRequest = alChiudiAvviso,
            confirmButton = {
                TextButton(onClick = alChiudiAvviso) { Text(stringResource(R.string.bottone_ok)) }
            },
            title = { Text(stringResource(R.string.titolo_avviso_condivisione)) },
            text = { Text(stringResource(R.string.testo_avviso_condivisione)) },
        )
    }

    // The invite dialog shows while the message is non-null; it only goes away if the caller
    // clears the message in alChiudiInvito.
    if (messaggioInvito != null) {
        AlertDialog(
            onDismissRequest = alChiudiInvito,
            confirmButton = {
                TextButton(onClick = alChiudiInvito) { Text(stringResource(R.string.bottone_ok)) }
            },
            title = { Text(stringResource(R.string.titolo_invito)) },
            text = { Text(messaggioInvito) },
        )
    }

    // The list is capped at 400 dp in height and scrolls inside the dialog, however many paths are
    // selected.
    if (mostraElenco) {
        AlertDialog(
            onDismissRequest = alChiudiElenco,
            confirmButton = {
                TextButton(onClick = alChiudiElenco) { Text(stringResource(R.string.bottone_ok)) }
            },
            title = { Text(stringResource(R.string.titolo_elenco_percorsi)) },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // The index from itemsIndexed is ignored; each row uses only the path string.
                    itemsIndexed(percorsiSelezionati) { _, percorso ->
                        val file = File(percorso)
                        // A path that does not exist is not a directory, so it gets the file label
                        // and File.length(), which returns 0.
                        val cartella = file.isDirectory
                        val dimensione = if (cartella) {
                            // A folder's size comes from a recursive walk that adds up regular
                            // files only; for example, files of 1 KB and 3 KB in nested subfolders
                            // give 4 KB. The walk runs during composition whenever the row is
                            // composed.
                            file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
                        } else {
                            file.length()
                        }
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                val etichetta = if (cartella) "[cartella]" else "[file]"
                                Text(
                                    "$etichetta ${file.name} - ${formattaDimensioneRicezione(dimensione)}",
                                )
                                // Removal passes the raw path string to the caller; the row goes
                                // away only when the caller supplies a list without it.
                                TextButton(onClick = { alTogliPercorso(percorso) }) {
                                    Text(stringResource(R.string.bottone_rimuovi))
                                }
                            }
                            // The second line shows the parent folder, or an empty string when the
                            // path has no parent part.
                            Text(
                                text = file.parent ?: "",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            },
        )
    }

    // Esito dell'ultimo invio: resta finché l'utente non lo conferma.
    StatoInvio.messaggioEsito?.let { messaggio ->
        AlertDialog(
            onDismissRequest = { StatoInvio.confermaEsitoLetto() },
            confirmButton = SchermataTrasferimentoDialoghiSingletons.confermaButton,
            title = { Text(stringResource(R.string.titolo_esito_invio)) },
            text = { Text(messaggio) },
        )
    }
}
