package com.dortalin.nasosanshare.interfaccia

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.GestoreApp
import com.dortalin.nasosanshare.ProtocolloTrasporto
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.rinnovaInvito
import com.dortalin.nasosanshare.discovery.verificaDispositivo
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.trasferimento.StatoControlli
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.StatoProgressoRicezione
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The file selection and the recipients live in state owned by the caller, so this screen only
 * reads and rewrites them. Built sessions are passed out through alSessioniPronte, and this screen
 * does not run them.
 */
@Composable
fun SchermataTrasferimento(
    percorsiCondivisiInIngresso: List<String> = emptyList(),
    // I percorsi dei file da inviare vengono conservati in uno stato esterno.
    statoPercorsiSelezionati: MutableState<List<String>>,
    statoDestinatariSelezionati: MutableState<Set<String>>,
    // Riceve le sessioni di invio create da questa schermata.
    alSessioniPronte: (List<Trasferimento.SessioneTrasferimento>) -> Unit
) {
    // Contesto Android usato per lo staging dei file e per chiudere l'activity.
    val context = LocalContext.current
    // Dialogo con l'elenco dei file selezionati, aperto da "Svuota", dove si tolgono i file.
    val mostraConfermaSvuota = remember { mutableStateOf(false) }
    // Versione che forza il ricalcolo periodico dell'elenco dei dispositivi.
    val versioneElencoDispositivi = remember { mutableStateOf(0) }
    // Incrementa la versione ogni 5 secondi per ricaricare l'elenco.
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is in composition and is cancelled with it. Each tick
        // re-keys the device-list remembers below.
        while (true) {
            // Period of 5000 ms between refreshes of both device lists.
            delay(5000)
            versioneElencoDispositivi.value++
        }
    }
    // Valore persistente letto da impostazioni per chiudere la schermata al completamento di invio o ricezione.
    val chiudiAlCompletamento = remember { mutableStateOf(Impostazioni.eChiudiAlCompletamento()) }
    // Traccia se l'ultima osservazione dell'invio indicava un transfer ancora in corso.
    val eraInCorso = remember { mutableStateOf(false) }
    // Alla fine di un invio aggiorna la selezione e, se richiesto, chiude l'activity host.
    LaunchedEffect(StatoInvio.inCorso) {
        // Mentre la sessione resta in corso aggiorna soltanto lo stato osservato locale.
        if (StatoInvio.inCorso) {
            // Registra che c'era un transfer in corso.
            eraInCorso.value = true
        } else if (eraInCorso.value) {
            // Cancella il flag per evitare una seconda chiusura sullo stesso completamento.
            eraInCorso.value = false
            // Svuota lo staging se non restano invii sospesi da riprendere ne' file falliti selezionati.
            if (CodaInviiSospesi.elencoTuttiInAttesa().isEmpty() && StatoInvio.batchConclusoSenzaErrori) {
                // Staging is cleared only when the suspended-send queue is empty and the batch had
                // no failures. Otherwise it is left as it is, for the files still selected.
                SelettoreFile.pulisciStaging(context)
            }
            // Ricava i percorsi completati nel batch per staccarli dalla selezione.
            val completati = StatoInvio.percorsiCompletatiBatch
            // Se c'erano percorsi completati li toglie dalla selezione.
            if (completati.isNotEmpty()) {
                // Aggiorna il nodo esterno sottraendo solo i file appena consegnati.
                statoPercorsiSelezionati.value = statoPercorsiSelezionati.value - completati
            }
            // Se l'esito complessivo e' pulito riparte da una selezione e da destinatari vuoti.
            if (StatoInvio.batchConclusoSenzaErrori) {
                // Aggiorna il nodo esterno svuotando la selezione.
                statoPercorsiSelezionati.value = emptyList()
                // Ripulisce anche i destinatari per evitare riutilizzi accidentali nel batch successivo.
                statoDestinatariSelezionati.value = emptySet()
            }
            // Chiusura automatica solo se il completamento e' stato davvero senza errori.
            if (chiudiAlCompletamento.value && StatoInvio.batchConclusoSenzaErrori) {
                // Prova a chiudere l'activity che ospita il composable.
                (context as? Activity)?.finish()
            }
        }
    }
    // Memoria della fine ricezione.
    val eraInCorsoRicezione = remember { mutableStateOf(false) }
    // Come sopra, per la ricezione.
LaunchedEffect(StatoProgressoRicezione.inCorso) {
        // Ricezione attiva: aggiorna solo il flag osservatore.
        if (StatoProgressoRicezione.inCorso) {
            // Remembers that a receive was in progress, so only a true-to-false transition counts
            // as a completion.
            eraInCorsoRicezione.value = true
        } else if (eraInCorsoRicezione.value) {
            // Fine ricezione: consuma il flag.
            eraInCorsoRicezione.value = false
            // Chiusura automatica solo se la ricezione si e' conclusa senza errori.
            if (chiudiAlCompletamento.value && StatoProgressoRicezione.batchConclusoSenzaErrori) {
                // Prova a chiudere l'activity che ospita il composable.
                (context as? Activity)?.finish()
            }
        }
    }
    // Scope per le riverifiche dei destinatari.
    val scope = rememberCoroutineScope()
    // Disabilita l'invio mentre la riverifica dei destinatari e' ancora in corso.
    val verificaInvioInCorso = remember { mutableStateOf(false) }
    // Apertore dei file: prende uno o piu' uri, li copia in staging, prosegue la selezione.
    val launcherPicker = rememberLauncherForActivityResult(AperturaFileConScrittura()) { uris ->
        // Accumula qui i path staging creati dalla copia locale.
        val pathStaging = uris.mapNotNull { SelettoreFile.copiaDocumentoSingolo(context, it) }
        // Fonde i nuovi file nel nodo esterno senza interrompere la navigazione corrente.
        statoPercorsiSelezionati.value = statoPercorsiSelezionati.value + pathStaging
        // Dopo la selezione i device che sono appena passati in offline devono uscire dal tab.
        riverificaDestinatariSelezionati(scope, statoDestinatariSelezionati, verificaInvioInCorso)
    }
    // Apertore delle cartelle: copia in staging la cartella scelta.
    val launcherCartella = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { albero ->
        // Se l'utente ha scelto un albero valido.
        albero?.let { treeUri ->
            // Copia l'intera cartella in staging.
            val pathCartella = SelettoreFile.copiaAlberoCartella(context, treeUri)
            // Aggiunge le voci al nodo esterno.
            statoPercorsiSelezionati.value = statoPercorsiSelezionati.value + pathCartella
            // Dopo la selezione riallinea il tab con lo stato reale della rete.
            riverificaDestinatariSelezionati(scope, statoDestinatariSelezionati, verificaInvioInCorso)
        }
    }
    // Legge l'id della rete correntemente attiva.
    val idReteAttiva = Reti.leggiIdReteAttiva()
    // Ricarico periodico coperto dal bump versioneElencoDispositivi tramite key del remember.
    val elencoVisualizzato = remember(idReteAttiva, versioneElencoDispositivi.value) {
        // Recomputed when the active network changes or the version ticks. With no active network
        // no query is made and the list is empty.
        if (idReteAttiva != null) elencoDispositiviVisualizzati(idReteAttiva) else emptyList()
    }
    // Elenco dei dispositivi fuori rete, a cui si puo' mandare un invito.
    // Stesso ricalcolo periodico per la parte "non in rete".
    val elencoOfflineVisualizzato = remember(versioneElencoDispositivi.value) {
        // Keyed only on the version tick, so a network change is picked up at the next refresh.
        elencoDispositiviFuoriReteVisualizzati()
    }
    // Ultimo messaggio di invito inviato, mostrato in un dialogo.
    val messaggioInvito = remember { mutableStateOf<String?>(null) }
    /* Stato dell'avviso sui file condivisi da app esterne, mostrato quando
       la rete attiva usa la modalita' sposta. */
    val mostraAvvisoCondivisioneSposta = remember { mutableStateOf(false) }
    // Mantiene i percorsi condivisi gia' avvisati per il batch corrente cosi'
    // il messaggio non riapparisce a ogni piccola modifica della selezione.
    val percorsiCondivisiGiaAvvisati = remember { mutableStateOf(setOf<String>()) }

    // A ogni cambio della selezione avvisa una sola volta per i nuovi file condivisi esterni.
    LaunchedEffect(statoPercorsiSelezionati.value) {
        // Each path is checked alone as a one-element list, so the set holds exactly the paths
        // with an external shared origin.
        val percorsiCondivisi = statoPercorsiSelezionati.value.filter { percorso ->
            Trasferimento.eOrigineCondivisaEsterna(listOf(percorso))
        }.toSet()
        // Drops already-warned paths that are no longer selected. A shared file that is removed
        // and then added again is treated as new and warns again.
        percorsiCondivisiGiaAvvisati.value =
            percorsiCondivisiGiaAvvisati.value.intersect(percorsiCondivisi)
        // Only shared paths not yet warned about count. For example, selection {s1, s2, f} with s1
        // already warned gives {s2}.
        val nuoviPercorsiCondivisi = percorsiCondivisi - percorsiCondivisiGiaAvvisati.value
        // The warning depends on the effective origin policy of the active network. Paths are
        // recorded as warned only when the warning is actually shown, so under another policy they
        // stay unrecorded.
        if (nuoviPercorsiCondivisi.isNotEmpty() &&
            Reti.policyOrigineEffettiva(idReteAttiva) == Impostazioni.ModalitaCopiaSposta.SPOSTA
        ) {
            mostraAvvisoCondivisioneSposta.value = true
            // Marks the new paths as warned so later selection changes in the same batch do not
            // reopen the dialog for them.
            percorsiCondivisiGiaAvvisati.value =
                percorsiCondivisiGiaAvvisati.value + nuoviPercorsiCondivisi
        }
    }
    // Colonna principale della schermata.
    Column(
        // Occupa tutto lo spazio disponibile con padding leggero.
        modifier = Modifier // Container modifier
            .fillMaxSize() // Riempie tutto il contenitore padre
            .padding(12.dp), // Margine interno di 12dp
        // Spaziatura verticale fissa tra i blocchi della schermata.
        verticalArrangement = Arrangement.spacedBy(12.dp), // Spaziatura verticale di 12dp
        // Allinea i controlli a sinistra.
        horizontalAlignment = Alignment.Start // Allineamento orizzontale a sinistra
    ) { // Elementi della colonna

        // I controlli di invio restano visibili solo quando non c'e' un invio attivo.
        if (!StatoControlli.attivo) { // Blocco file picker
            // Bottoni per aggiungere file singoli o cartelle.
Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { // Riga con due bottoni
                // Con selezione vuota e senza invii sospesi svuota lo staging prima di aprire il picker.
                OutlinedButton(onClick = {
                    // Verifica che non ci siano invii sospesi prima di rimuovere la root staging.
                    if (statoPercorsiSelezionati.value.isEmpty() && CodaInviiSospesi.elencoTuttiInAttesa().isEmpty()) {
                        // Svuota staging.
                        SelettoreFile.pulisciStaging(context)
                    }
                    // Apre il picker filtrando tutti i MIME.
                    launcherPicker.launch(arrayOf("*/*"))
                }, enabled = !StatoControlli.attivo) { // Etichetta del pulsante
                // Before the picker opens, staging is cleared only if both the selection and the
                // suspended-send queue are empty.
                Text("Seleziona file")} // testo botton
                // Apre il picker delle cartelle.
OutlinedButton(onClick = { launcherCartella.launch(null) }, enabled = !StatoControlli.attivo) { // Etichetta del pulsante
Text("Seleziona cartella")} // testo botton
            } // fine sezione

            // Riepilogo testuale con contatore e pulsante per svuota.
Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { // Riga riepilogo
                // Mostra quanti file sono attualmente selezionati.
                Text("File selezionati: ${statoPercorsiSelezionati.value.size}")
                // Il bottone di reset appare solo quando c'e' qualcosa da cancellare.
                if (statoPercorsiSelezionati.value.isNotEmpty()) { // Mostra bottone reset
                    // Pulsante testuale per azzerare la selezione dopo conferma.
TextButton(onClick = { mostraConfermaSvuota.value = true }) { // Etichetta del pulsante
Text("Svuota")} // testo botton
                } // fine sezione
            } // fine sezione
        } // fine sezione

        // Riga di intestazione dell'elenco con titolo sulla sinistra e refresh sulla destra.
        Row(
            // Riga larga tutto lo schermo.
            modifier = Modifier.fillMaxWidth(), // Riempie la larghezza disponibile
            // Allinea il titolo a sinistra e mantiene il bottone manuale sulla destra.
            horizontalArrangement = Arrangement.Start, // Allineamento: inizio riga
            verticalAlignment = Alignment.CenterVertically // Allineamento verticale al centro
        ) { // Elementi riga
        // Titolo della lista destinatari nella zona sinistra della riga.
        Text("Destinatari:") // Testo di intestazione
            // Spinge il pulsante di refresh verso destra.
            Spacer(Modifier.weight(1f))
            // Pulsante ricerca manuale
            OutlinedButton(onClick = {
                // Avvia una ricerca manuale dei dispositivi.
                GestoreApp.ricercaManuale()
            }) { // Testo del pulsante
                // Triggers a manual search only. The list shown updates at the next 5-second tick.
                Text("Cerca")
            } // Fine OutlinedButton
        } // fine sezione

        // Se non ci sono reti selezionate l'area dei destinatari non e' ancora utilizzabile.
        if (idReteAttiva == null) { // Mostra messaggio quando la lista non è utilizzabile
            // Spiega all'utente perche' non comparira' alcun dispositivo.
            Text("Nessuna rete attiva - entra in una rete per vedere i dispositivi.") // Testo condizionale
        } else { // Mostra elenco dispositivi
            // Quando la rete e' attiva mostra la lista dei destinatari.
            ElencoDispositivi(
                // Mostra i destinatari visibili nella rete attiva.
                dispositivi = elencoVisualizzato,
                // Ogni checkbox aggiorna il nodo esterno dei destinatari.
                selezionati = statoDestinatariSelezionati.value, // Imposta elemento sezione
                alCambioSelezione = { nuovoSet -> // Gestisce la selezione di un destinatario
                    // Persiste l'aggiornamento direttamente sul nodo esterno.
                    statoDestinatariSelezionati.value = nuovoSet // Imposta elemento sezione
                }, // Fine della chiamata
                // Destinatari noti ma non raggiungibili nella rete attiva.
                dispositiviFuoriRete = elencoOfflineVisualizzato,
                // Invio di un invito a un dispositivo noto ma offline.
                alInvita = { dispositivo ->
                    // Invia un invito mirato al dispositivo per la rete attiva.
                    Discovery.rinnovaInvito(dispositivo.indirizzo, idReteAttiva)
                    // Conserva un messaggio persistente sotto la lista.
                    messaggioInvito.value = "Invito inviato a \"${dispositivo.nome}\" per la rete corrente." // Aggiorna messaggioinvito
                }, // Fine della chiamata
                modifier = Modifier
                    // Assorbe lo spazio rimasto tra intestazione e bottoni finali.
                    .weight(1f) // Assegna peso nella colonna
                    .fillMaxWidth() // Riempie la larghezza disponibile
            ) // fine sezione
        } // fine sezione

        // Il bottone invia rimane spento anche se la selezione e' completa fino a quando non finisce la riverifica.
        if (!StatoControlli.attivo) { // Mostra bottone invia (solo se non in corso)
            // Le sessioni vengono create solo quando file e destinatari sono presenti.
            Button( // Bottone principale invia
                // Riverifica i destinatari e poi crea le sessioni di invio.
                onClick = { // Gestisce il tap sul bottone
                    // Prima di costruire le sessioni riverifica i destinatari selezionati cosi' da sganciare i device gia' offline.
                    riverificaDestinatariSelezionati(scope, statoDestinatariSelezionati, verificaInvioInCorso) {
                        // Senza destinatari rimasti non crea sessioni.
                        if (statoDestinatariSelezionati.value.isNotEmpty()) {
                            // Espande directory e file isolati in un'unica lista di file da inviare.
                            val percorsiInvio = Trasferimento.espandiSelezione(statoPercorsiSelezionati.value)
                            // La modalita' di conferma viene presa dalle impostazioni.
                            val modalitaConferma = ProtocolloTrasporto.modalitaConfermaDaImpostazioni()
                            // Legge l'id locale una volta sola per tutte le sessioni in uscita.
                            val idMittente = Identita.leggiIdDispositivo()
                            // Ogni destinatario richiede una sessione dedicata.
                            val sessioni = statoDestinatariSelezionati.value.map { idDestinatario ->
                                val sessione = Trasferimento.creaSessioneInvio(
                                    idMittente = idMittente,
                                    idDestinatario = idDestinatario,
                                    // Copie proprie: stato ed esito di ogni file sono del singolo destinatario.
                                    file = percorsiInvio.map { it.copy() },
                                    modalita = modalitaConferma
                                )
                                // Aggiorna la lista recenti della rete attiva
                                if (idReteAttiva != null) {
                                    // Recorded per recipient while the sessions are built, before
                                    // they are handed to the caller. With no active network
                                    // nothing is recorded.
                                    RuoloServer.registraUtilizzoDispositivo(idReteAttiva, idDestinatario)
                                }

                                // Last expression of the lambda, so the map yields exactly one
                                // session per recipient. Every session uses the same expanded file
                                // list.
                                sessione
                            }
                            // Passa le sessioni al chiamante.
                            alSessioniPronte(sessioni)
                        }
                    }

                }, // Fine della chiamata
                enabled = !StatoControlli.attivo && !verificaInvioInCorso.value &&
                        statoPercorsiSelezionati.value.isNotEmpty() && statoDestinatariSelezionati.value.isNotEmpty() // Fornisce il parametro enabled
            ) { // Etichetta del pulsante INVIA
// Enabled only with no active transfer, no verification running, and at least one file and one
// recipient.
Text("INVIA")} // Fine della sezione bottone
        } // fine sezione

        // Preferenza locale che chiude automaticamente la schermata invio quando termina tutto correttamente.
        RigaSwitch(
            titolo = "Chiudi al completamento",
            attivo = chiudiAlCompletamento.value,
            onCambio = {
                chiudiAlCompletamento.value = it
                Impostazioni.impostaChiudiAlCompletamento(it)
            }
        )

        // Pannello con il progresso del trasferimento.
        PannelloProgressoTrasferimento() // Aggiunta del progresso

    } // fine sezione

    // Removing paths uses List minus, which drops every occurrence of each given path, including
    // duplicates.
    DialoghiTrasferimento(
        mostraAvvisoCondivisioneSposta = mostraAvvisoCondivisioneSposta.value,
        alChiudiAvviso = { mostraAvvisoCondivisioneSposta.value = false },
        messaggioInvito = messaggioInvito.value,
        alChiudiInvito = { messaggioInvito.value = null },
        mostraElenco = mostraConfermaSvuota.value,
        alChiudiElenco = { mostraConfermaSvuota.value = false },
        percorsiSelezionati = statoPercorsiSelezionati.value,
        alTogliPercorso = { percorso ->
            statoPercorsiSelezionati.value = statoPercorsiSelezionati.value - setOf(percorso)
        }
    )
} // fine sezione

/**
 * Riverifica i destinatari selezionati nella rete attiva e toglie dalla selezione
 * quelli non piu' visibili, poi invoca [alTermine]. Senza rete attiva o senza
 * destinatari selezionati invoca subito [alTermine].
 */
private fun riverificaDestinatariSelezionati(
    scope: CoroutineScope,
    statoDestinatariSelezionati: MutableState<Set<String>>,
    verificaInvioInCorso: MutableState<Boolean>,
    alTermine: () -> Unit = {}
) {
    // The network id is read once here and reused after the awaits. With no active network the
    // selection is left untouched and the callback runs synchronously.
    val idReteAttiva = Reti.leggiIdReteAttiva() ?: run {
        // Runs the callback before leaving, so the caller still proceeds when no network is
        // active.
        alTermine()
        return
    }
    val idSelezionati = statoDestinatariSelezionati.value
    // With nothing selected there is nothing to verify, so the callback runs immediately without
    // launching a coroutine.
    if (idSelezionati.isEmpty()) {
        alTermine()
        return
    }
    // Launched in the screen's composition scope, so the verification stops if the screen leaves
    // composition.
    scope.launch {
        // Set before the first suspension point, so the INVIA button is disabled for the whole
        // verification and no second send can start meanwhile.
        verificaInvioInCorso.value = true
        // Avvia le verifiche e aggiorna la lista solo dopo aver ricevuto tutte le risposte.
        val verifiche = statoDestinatariSelezionati.value.map { dispositivoId ->
            val pronto = CompletableDeferred<Boolean>()
            // One verification per selected recipient, started from the current set rather than
            // the snapshot taken above. The deferred is completed by the callback, whenever it
            // arrives.
            Discovery.verificaDispositivo(dispositivoId) { online ->
                pronto.complete(online)
            }
            pronto
        }
        // Every verification must finish before the list is read. The boolean from each callback
        // only completes its deferred, and which recipients stay is decided by the device list
        // read afterwards.
        verifiche.forEach { it.await() }
        // Ids visible in the network that was active when the verification started.
        val idOnline = elencoDispositiviVisualizzati(idReteAttiva).map { it.idDispositivo }.toSet()
        // Keeps only selected recipients that are still visible. For example, selected {A, B, C}
        // and visible {A, C, D} give {A, C}. It re-reads the current set, so a recipient unchecked
        // during the verification stays unchecked.
        statoDestinatariSelezionati.value = statoDestinatariSelezionati.value.intersect(idOnline)
        // Re-enables INVIA before the callback runs, so sessions are built with the button state
        // already restored.
        verificaInvioInCorso.value = false
        // Runs after the pruning, so the INVIA callback builds sessions only for recipients that
        // survived the check.
        alTermine()
    }
}

/**
 * Apertura di piu' documenti con permesso anche di scrittura: in modalita' sposta gli originali
 * vengono cancellati dopo la consegna confermata.
 */
class AperturaFileConScrittura : ActivityResultContracts.OpenMultipleDocuments() {
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
}
