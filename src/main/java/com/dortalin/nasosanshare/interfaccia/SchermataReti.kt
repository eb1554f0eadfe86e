/*
 * Builds the network management screen: the available routes, the saved networks, the networks
 * found on the network, and one dialog per action. A single integer state, versioneElenco, is the
 * key for every remembered read of Reti and RuoloServer. Bumping it through forzaRicarico, either
 * after an action or from the 3-second loop, makes the screen reread those lists. Each row action
 * stores an id or discovered network in its own nullable state, and the matching dialog shows
 * while that state is non-null and clears it when closed. Switching the active network goes
 * through cambiaReteAttivaConConferma, which either switches at once or parks the target for the
 * pending-sends dialog. Actions that need a confirmed device name are held in azioneDopoNome until
 * DialogoNomeDispositivo confirms one.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.Strade
import com.dortalin.nasosanshare.TipoStrada
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.cercaAltreReti
import com.dortalin.nasosanshare.discovery.inviaReteEliminata
import com.dortalin.nasosanshare.discovery.ricercaSuStrada
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import kotlinx.coroutines.delay

@Composable
fun SchermataReti() {

    val contesto = LocalContext.current
    // The MutableState object itself is kept so it can be passed to helpers such as forzaRicarico
    // and SchermataRetiRigaScoperta, while forzaRicarica only reads it as a key.
    val versioneElenco = remember { mutableStateOf(0) }
    var forzaRicarica by versioneElenco

    var mostraNuovaRete by remember { mutableStateOf(false) }
    // Kept as a state object, not only as a delegate, because cambiaReteAttivaConConferma writes
    // the target network id into it directly.
    val statoReteDaConfermare = remember { mutableStateOf<String?>(null) }
    var reteDaConfermare by statoReteDaConfermare

    var reteDaRinominare by remember { mutableStateOf<String?>(null) }
    var reteDaPassword by remember { mutableStateOf<String?>(null) }
    var reteDaEliminare by remember { mutableStateOf<String?>(null) }

    // Both discovery states are passed whole to SchermataRetiRigaScoperta, so a discovered row can
    // open the join or rename dialog further down.
    val statoScopertaDaEntrare = remember { mutableStateOf<RuoloServer.ReteScoperta?>(null) }
    var scopertaDaEntrare by statoScopertaDaEntrare
    val statoScopertaDaRinominare = remember { mutableStateOf<RuoloServer.ReteScoperta?>(null) }
    var scopertaDaRinominare by statoScopertaDaRinominare

    var reteDaBloccare by remember { mutableStateOf<String?>(null) }
    var reteDaOrigine by remember { mutableStateOf<String?>(null) }

    var mostraServerManuale by remember { mutableStateOf(false) }
    // A non-null value is a deferred action waiting for the device name, and it keeps
    // DialogoNomeDispositivo on screen.
    val azioneDopoNome = remember { mutableStateOf<(() -> Unit)?>(null) }
    var mostraAvviso by remember { mutableStateOf(false) }
    var mostraInviti by remember { mutableStateOf(false) }
    var mostraRetiBloccate by remember { mutableStateOf(false) }
    var messaggioRicercaReti by remember { mutableStateOf<String?>(null) }

    // Read once on first composition, then replaced by ricaricaStrade on each loop tick and after
    // "Cerca altre reti".
    var elencoStrade by remember { mutableStateOf(Strade.elencoAttive(contesto)) }

    fun forza() = forzaRicarico(versioneElenco)
    fun ricaricaStrade() { elencoStrade = Strade.elencoAttive(contesto) }

    // Keyed on Unit, so it runs for as long as the screen stays in composition and is cancelled
    // when the screen leaves. The first refresh comes 3 s after opening, then one every 3 s, even
    // if nothing on screen changed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000)
            forza()
            ricaricaStrade()
        }
    }

    // Both reads rerun only when the counter changes, for example from 4 to 5. Between changes the
    // same snapshot is reused across recompositions.
    val idAttivo = remember(forzaRicarica) { Reti.leggiIdReteAttiva() }
    val elenco = remember(forzaRicarica) { Reti.elencoOrdinato() }

    // Matches by id first, then by name ignoring case. A discovered "casa" is therefore treated as
    // the active network "Casa" even when the ids differ.
    fun eStessaReteAttiva(scoperta: RuoloServer.ReteScoperta): Boolean {
        val attiva = Reti.leggiReteAttiva() ?: return false
        if (attiva.idRete == scoperta.idRete) return true
        return attiva.nome.equals(scoperta.nome, ignoreCase = true)
    }

    // Hides discovered networks that are already saved locally or that look like the active one,
    // so none appears in both sections.
    val scoperte = remember(forzaRicarica) {
        RuoloServer.retiScoperteElenco().filter { scoperta ->
            Reti.leggiRete(scoperta.idRete) == null && !eStessaReteAttiva(scoperta)
        }
    }

    // Runs the action at once if the name is already confirmed. Otherwise it is stored for the
    // dialog at the end of the screen. Only one action can wait, so a second call before
    // confirmation replaces the first.
    fun eseguiDopoNomeConfermato(azione: () -> Unit) {
        if (Identita.eNomeConfermato()) {
            azione()
            return
        }
        azioneDopoNome.value = azione
    }

    // Se sulla rete attuale ci sono invii sospesi chiede conferma prima di cambiare rete
    fun cambiaReteAttiva(idRete: String) =
        cambiaReteAttivaConConferma(idAttivo, statoReteDaConfermare, versioneElenco, idRete)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        // With no active routes the whole section, header included, is left out.
        if (elencoStrade.isNotEmpty()) {
            Column {
                Text("Strade disponibili")
                // distinctBy keeps the first route of each type. With two Wi-Fi routes only one
                // line shows, and tapping it searches on the first one.
                elencoStrade.distinctBy { it.tipo }.forEach { strada ->
                    val velocita = when (strada.tipo) {
                        TipoStrada.WIFI, TipoStrada.CAVO -> "veloce"
                        TipoStrada.VPN -> "media"
                        TipoStrada.INTERNET -> "lenta"
                    }
                    val testo = Strade.etichetta(strada.tipo) + " - " + velocita
                    Text(
                        testo,
                        modifier = Modifier.clickable {
                            // A route search needs the active network id, so without one only the
                            // warning dialog opens.
                            if (idAttivo == null) {
                                mostraAvviso = true
                                return@clickable
                            }
                            Discovery.ricercaSuStrada(strada, idAttivo)
                            mostraInviti = true
                        },
                        color = Strade.colore(strada.tipo)
                    )
                }
            }
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(onClick = { mostraNuovaRete = true }) {
                Text("Nuova rete")
            }
            // The count uses the same filter as scoperte, applied to whatever retiScoperteElenco
            // holds once cercaAltreReti returns. The message says either "none" or the number
            // found.
            OutlinedButton(onClick = {
                Discovery.cercaAltreReti()
                ricaricaStrade()
                forza()
                val nuoveTrovate = RuoloServer.retiScoperteElenco().filter { scoperta ->
                    Reti.leggiRete(scoperta.idRete) == null && !eStessaReteAttiva(scoperta)
                }.size
                messaggioRicercaReti = if (nuoveTrovate == 0) {
                    "Nessuna rete nuova trovata."
                } else {
                    "Trovate $nuoveTrovate reti nuove."
                }
            }) {
                Text("Cerca altre reti")
            }
        }

        OutlinedButton(
            onClick = { mostraServerManuale = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Aggiungi rete")
        }

        OutlinedButton(
            onClick = { mostraRetiBloccate = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Reti bloccate")
        }

        // Read on every composition and compared with each network's effective mode to flag rows
        // that differ from the base setting.
        val modalitaSpostaCopia = Impostazioni.leggiModalitaCopiaSposta()
        // Name and id pairs from the saved and discovered lists together, passed to codiceOmonimia
        // with each row's own name and id.
        val origini = elenco.map { rete -> rete.nome to rete.idRete } + scoperte.map { scoperta ->
            scoperta.nome to scoperta.idRete
        }

        LazyColumn {

            items(elenco.size) { i ->

                val rete = elenco[i]
                // Prefers a fresh read from Reti over the remembered snapshot, and falls back to
                // the snapshot when the network can no longer be read.
                val retePerModifica = Reti.leggiRete(rete.idRete) ?: rete
                val id = rete.idRete
                // Owner marking and the owner action are offered only on the active network. The
                // owner action is hidden once this device is already owner.
                val puoModificare = id == idAttivo
                val posizione = elenco.indexOf(rete)
                // With three networks, position 0 gets no "up" callback and position 2 no "down"
                // callback. Moves do not call forza(), so the new order shows at the next 3-second
                // refresh.
                val puoSpostareSu = posizione > 0
                val puoSpostareGiu = (posizione >= 0) && (posizione < (elenco.size - 1))
                // Copy or move on this network, marked when it differs from the base setting.
                val modalitaRete = Reti.policyOrigineEffettiva(id)

                RigaRete(
                    rete = retePerModifica,
                    attiva = id == idAttivo,
                    predefinita = id == Reti.leggiIdRetePredefinita(),
                    eProprietario = puoModificare && retePerModifica.eProprietario,
                    codice = codiceOmonimia(rete.nome, id, origini),
                    proprietario = proprietarioRete(retePerModifica),
                    tipoTesto = modalitaRete.etichetta,
                    tipoCambiato = modalitaRete != modalitaSpostaCopia,
                    alTocco = {
                        cambiaReteAttiva(id)
                    },
                    alCambioPredefinita = SchermataRetiPredefinita(rete, versioneElenco),
                    alSpostaSu = { Reti.spostaRete(id, -1) }.takeIf { puoSpostareSu },
                    alSpostaGiu = { Reti.spostaRete(id, 1) }.takeIf { puoSpostareGiu },
                    alBlocchi = { reteDaBloccare = id },
                    alProprietario = { Reti.impostaProprietario(id) }.takeIf { puoModificare && !retePerModifica.eProprietario },
                    alRinomina = { reteDaRinominare = id },
                    alCambiaPassword = { reteDaPassword = id },
                    alSvuota = {
                        CodaInviiSospesi.annullaSospesiSuRete(id)
                        forza()
                    },
                    alElimina = { reteDaEliminare = id },
                    alOrigineFile = { reteDaOrigine = id }
                )
            }

            // The header and the discovered rows are emitted only when the filtered list has
            // entries.
            if (scoperte.isNotEmpty()) {
                item {
                    Text("Reti trovate")
                }

                items(scoperte.size) { i ->

                    val scoperta = scoperte[i]

                    // Each discovered network is drawn by the content provided by
                    // SchermataRetiRigaScoperta, wrapped in a full-width card.
                    with(SchermataRetiRigaScoperta(scoperta, origini, versioneElenco, statoScopertaDaRinominare, statoScopertaDaEntrare)) {
                        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) { content() }
                    }
                }
            }
        }
    }

    // A new network becomes active only after the name check, which goes through the pending-sends
    // check as well.
    if (mostraNuovaRete) {
        DialogoNuovaRete(
            onChiudi = { mostraNuovaRete = false },
            onCreata = { idRete ->
                mostraNuovaRete = false
                eseguiDopoNomeConfermato { cambiaReteAttiva(idRete) }
            }
        )
    }

    // precedente is the active id from the last reread, which is the network whose pending sends
    // are at stake.
    if (reteDaConfermare != null) {
        val precedente = idAttivo
        val nuova = reteDaConfermare ?: ""
        // Both buttons switch to the new network. "Conferma" leaves the old network's pending
        // sends queued, while "Annulla" cancels them first. Dismissing outside the dialog only
        // clears the request, and no switch happens.
        AlertDialog(
            onDismissRequest = { reteDaConfermare = null },
            title = { Text("Invii in sospeso") },
            text = { Text("Sulla rete attuale ci sono invii in sospeso.") },
            confirmButton = {
                Button(onClick = {
                    reteDaConfermare = null
                    Reti.impostaReteAttiva(nuova)
                    Reti.registraUtilizzo(nuova)
                    forza()
                }) {
                    Text("Conferma")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = {
                    if (precedente != null) {
                        CodaInviiSospesi.annullaSospesiSuRete(precedente)
                    }
                    reteDaConfermare = null
                    Reti.impostaReteAttiva(nuova)
                    Reti.registraUtilizzo(nuova)
                    forza()
                }) {
                    Text("Annulla")
                }
            }
        )
    }


    // If the network can no longer be read, the dialog opens with an empty current name.
    if (reteDaRinominare != null) {
        val idRete = reteDaRinominare ?: ""
        val attuale = Reti.leggiRete(idRete)?.nome ?: ""
        DialogoRinominaRete(
            reteCorrente = attuale,
            onChiudi = { reteDaRinominare = null },
            onConfermato = { nuovo ->
                Reti.rinominaRete(idRete, nuovo)
                reteDaRinominare = null
                forza()
            }
        )
    }

    // Either current password may be null, both when the network is missing and when that password
    // is not set.
    if (reteDaPassword != null) {
        val id = reteDaPassword ?: ""
        val rete = Reti.leggiRete(id)
        val attualeIn = rete?.passwordIngresso
        val attualeTrasf = rete?.passwordTrasferimento
        DialogoCambiaMetodoIngresso(
            passwordIngressoCorrente = attualeIn,
            passwordTrasferimentoCorrente = attualeTrasf,
            onChiudi = { reteDaPassword = null },
            onConfermato = { nuovaIn, nuovaTrasf ->
                Reti.impostaPassword(id, nuovaIn, nuovaTrasf)
                reteDaPassword = null
                forza()
            }
        )
    }

    // Pending sends are always cancelled before leaving. With notificaProprietario true, the
    // deletion is announced and the network cancelled with true. Otherwise this device only leaves
    // via uscitaRete.
    if (reteDaEliminare != null) {
        val id = reteDaEliminare ?: ""
        val info = Reti.leggiRete(id)
        val eProprietario = (info != null && info.eProprietario)
        val haCodaSospesa = CodaInviiSospesi.eSospesiSuRete(id)

        DialogoEliminaRete(
            eProprietario = eProprietario,
            eInviiInCoda = haCodaSospesa,
            onChiudi = { reteDaEliminare = null },
            onConferma = { notificaProprietario ->
                CodaInviiSospesi.annullaSospesiSuRete(id)
                if (notificaProprietario) {
                    Discovery.inviaReteEliminata(id)
                    Reti.cancellaRete(id, true)
                } else {
                    Reti.uscitaRete(id)
                }
                reteDaEliminare = null
                forza()
            }
        )
    }

    if (reteDaBloccare != null) {
        val id = reteDaBloccare ?: ""
        DialogoBlocchiRete(
            idRete = id,
            onChiudi = { reteDaBloccare = null }
        )
    }

    // A missing network or an unset policy both fall back to USA_BASE as the preselected choice.
    if (reteDaOrigine != null) {
        val id = reteDaOrigine ?: ""
        val info = Reti.leggiRete(id)
        val policyAttuale = info?.policyOrigineFileRete ?: Reti.PolicyOrigineFileRete.USA_BASE
        DialogoOrigineFileRete(
            valoreAttuale = policyAttuale,
            onChiudi = { reteDaOrigine = null },
            onConfermato = { scelta ->
                Reti.impostaPolicyOrigineFile(id, scelta)
                reteDaOrigine = null
                forza()
            }
        )
    }

    // The new name is applied locally through RuoloServer to the discovered entry, not to a saved
    // network.
    if (scopertaDaRinominare != null) {
        val scoperta = scopertaDaRinominare ?: return
        val nome = scoperta.nomeVisualizzato
        DialogoRinominaRete(
            reteCorrente = nome,
            onChiudi = { scopertaDaRinominare = null },
            onConfermato = { nuovo ->
                RuoloServer.rinominaLocalmenteReteScoperta(scoperta.idRete, nuovo)
                scopertaDaRinominare = null
                forza()
            }
        )
    }

    // Removing the joined network from the discovered list before switching drops it from the
    // "Reti trovate" section on the next reread.
    if (scopertaDaEntrare != null) {
        val scoperta = scopertaDaEntrare ?: return
        DialogoEntraReteScoperta(
            rete = scoperta,
            onChiudi = { scopertaDaEntrare = null },
            onEntrata = { idRete ->
                scopertaDaEntrare = null
                RuoloServer.rimuoviReteScoperta(idRete)
                eseguiDopoNomeConfermato { cambiaReteAttiva(idRete) }
            }
        )
    }

    // A server found manually is handed to scopertaDaEntrare, which opens the same join dialog
    // used for discovered networks.
    if (mostraServerManuale) {
        DialogoServerManuale(
            onChiudi = { mostraServerManuale = false },
            onTrovata = { scoperta ->
                mostraServerManuale = false
                scopertaDaEntrare = scoperta
            }
        )
    }

    // If a reread leaves no active network, the invitations screen disappears but mostraInviti
    // stays true. The screen then returns as soon as a network is active again.
    if (mostraInviti && idAttivo != null) {
        val idRete = idAttivo ?: ""
        SchermataInviti(
            idReteAttiva = idRete,
            onChiudi = { mostraInviti = false }
        )
    }

    if (mostraRetiBloccate) {
        DialogoRetiBloccateLocali(
            onChiudi = { mostraRetiBloccate = false }
        )
    }

    // The timer is keyed by the message text. A different text restarts it, and after 3 s it
    // closes the dialog only if the same message is still showing.
    messaggioRicercaReti?.let { messaggio ->
        LaunchedEffect(messaggio) {
            delay(3000)
            if (messaggioRicercaReti == messaggio) {
                messaggioRicercaReti = null
            }
        }
        AlertDialog(
            onDismissRequest = { messaggioRicercaReti = null },
            title = { Text("Ricerca reti") },
            text = { Text(messaggio) },
            confirmButton = {
                Button(onClick = { messaggioRicercaReti = null }) {
                    Text("OK")
                }
            }
        )
    }

    if (mostraAvviso) {
        AlertDialog(
            onDismissRequest = { mostraAvviso = false },
            title = { Text("Nessuna rete attiva") },
            text = { Text("Seleziona prima una rete.") },
            confirmButton = {
                Button(onClick = { mostraAvviso = false }) {
                    Text("OK")
                }
            }
        )
    }

    // Copied into a local value so the confirm callback can clear the state and still run the
    // action it captured.
    val azione = azioneDopoNome.value
    if (azione != null) {
        DialogoNomeDispositivo(
            onConfermato = { nome ->
                Identita.confermaNomeDispositivo(nome)
                azioneDopoNome.value = null
                azione()
            }
        )
    }
}

/** Fa rileggere reti e reti scoperte alle schermate che usano versioneElenco come chiave. */
internal fun forzaRicarico(versioneElenco: MutableState<Int>) {
    // Any change of value invalidates every remember block keyed on it, for example the network
    // list, the active id and the discovered networks.
    versioneElenco.value++
}

/** Passa a idRete, o la mette in reteInAttesaDiCambio se la rete attuale ha invii sospesi. */
internal fun cambiaReteAttivaConConferma(
    idReteAttiva: String?,
    reteInAttesaDiCambio: MutableState<String?>,
    versioneElenco: MutableState<Int>,
    idRete: String
) {
    // idReteAttiva is the value read at the last refresh. Confirmation is asked only when moving
    // to a different network while the current one has pending sends. Otherwise the switch
    // happens at once.
    if (idReteAttiva != null && idReteAttiva != idRete && CodaInviiSospesi.eSospesiSuRete(idReteAttiva)) {
        // Only the target is stored here. The "Invii in sospeso" dialog then makes the switch, so
        // nothing changes until the user picks a button.
        reteInAttesaDiCambio.value = idRete
        return
    }
    // The active network is set before its use is recorded, and the counter is bumped last so that
    // idAttivo and the lists are reread after both writes.
    Reti.impostaReteAttiva(idRete)
    Reti.registraUtilizzo(idRete)
    forzaRicarico(versioneElenco)
}
