/*
 * Compose dialogs for creating a network, joining a discovered one, naming this device, and
 * contacting a found device directly. Each dialog keeps its form in remembered MutableStates and
 * reports results through callbacks. The join and contact dialogs run their network check on
 * Dispatchers.IO from a composition-bound coroutine scope. While the check runs, an inCorso flag
 * disables the buttons. A successful join is recorded through Reti before onEntrata fires; a
 * failure puts its reason in an errore state shown under the form.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.GestoreIngressoRete
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialoghi per le reti: creare le proprie, entrare in reti altrui, impostare il nome del
 * dispositivo e contattare direttamente un dispositivo trovato.
 */

@Composable
fun DialogoNuovaRete(onChiudi: () -> Unit, onCreata: (idRete: String) -> Unit) {
    // These values persist across recompositions but reset once the dialog leaves the composition,
    // so reopening starts from an empty form.
    val nome = remember { mutableStateOf("") }
    val richiedeIngresso = remember { mutableStateOf(false) }
    val passwordIngresso = remember { mutableStateOf("") }
    val richiedeTrasferimento = remember { mutableStateOf(false) }
    val passwordTrasferimento = remember { mutableStateOf("") }
    // Defaults to USA_BASE; the choice is written to the network only when the user picks
    // something else (see the check after creation).
    val policy = remember { mutableStateOf(Reti.PolicyOrigineFileRete.USA_BASE) }
    // Nome gia' visto sulla rete: si conferma con un secondo tocco su "Crea".
    val avviso = remember { mutableStateOf(false) }
    // Recomputed on every recomposition: only the typed name is trimmed, and the comparison with
    // discovered names is exact and case-sensitive. For example, " Casa " matches a discovered
    // network named "Casa", but "casa" does not.
    val nomeUsato = RuoloServer.retiScoperteElenco().any { it.nome == nome.value.trim() }

    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(
                onClick = {
                    if (nomeUsato && !avviso.value) {
                        // With a clashing name, the first tap only arms the warning and changes
                        // the label to "Crea comunque"; the network is created on the next tap.
                        avviso.value = true
                    } else {
                        // takeIf turns each password into null when its checkbox is unticked, so
                        // text typed and then unchecked is discarded. The name is passed
                        // untrimmed.
                        val rete = Reti.creaRete(
                            nomeProposto = nome.value,
                            passwordIngresso = passwordIngresso.value.takeIf { richiedeIngresso.value },
                            passwordTrasferimento = passwordTrasferimento.value.takeIf { richiedeTrasferimento.value },
                        )
                        // The policy is applied with the id returned by creaRete, so it must come
                        // after creation; the default needs no write.
                        if (policy.value != Reti.PolicyOrigineFileRete.USA_BASE) {
                            Reti.impostaPolicyOrigineFile(rete.idRete, policy.value)
                        }
                        onCreata(rete.idRete)
                    }
                },
                enabled = nome.value.isNotBlank(),
            ) { Text(if (avviso.value) "Crea comunque" else "Crea") }
        },
        dismissButton = { OutlinedButton(onClick = onChiudi) { Text("Annulla") } },
        title = { Text("Crea una nuova rete") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = nome.value,
                    onValueChange = { nome.value = it; avviso.value = false },
                    label = { Text("Nome della rete") },
                )
                // The password fields hold no state of their own; this dialog owns the four
                // values.
                CampiPasswordRete(
                    richiedeIngresso = richiedeIngresso.value,
                    onRichiedeIngressoChange = { richiedeIngresso.value = it },
                    passwordIngresso = passwordIngresso.value,
                    onPasswordIngressoChange = { passwordIngresso.value = it },
                    richiedeTrasferimento = richiedeTrasferimento.value,
                    onRichiedeTrasferimentoChange = { richiedeTrasferimento.value = it },
                    passwordTrasferimento = passwordTrasferimento.value,
                    onPasswordTrasferimentoChange = { passwordTrasferimento.value = it },
                )
                RigaDropdown(
                    titolo = "Copia o sposta",
                    opzioni = Reti.PolicyOrigineFileRete.entries,
                    selezionata = policy.value,
                    etichetta = { it.etichetta },
                    onSelezione = { policy.value = it },
                )
                // Shown as soon as the typed name clashes, before any tap on "Crea".
                if (nomeUsato) {
                    Text(
                        "Un altro dispositivo sta gia' facendo da server per una rete chiamata " +
                            "\"${nome.value.trim()}\". Si consiglia di scegliere un nome diverso; " +
                            "toccando di nuovo \"Crea\" si procede comunque, solo su questo dispositivo."
                    )
                }
            }
        },
    )
}

/**
 * Stateless checkbox-and-field pairs; each field appears only while its checkbox is ticked. The
 * caller keeps the text, so unticking hides it without clearing it. There is no container of its
 * own, so the rows stack inside the caller's Column with that Column's spacing.
 */
@Composable
fun CampiPasswordRete(
    richiedeIngresso: Boolean, onRichiedeIngressoChange: (Boolean) -> Unit,
    passwordIngresso: String, onPasswordIngressoChange: (String) -> Unit,
    richiedeTrasferimento: Boolean, onRichiedeTrasferimentoChange: (Boolean) -> Unit,
    passwordTrasferimento: String, onPasswordTrasferimentoChange: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = richiedeIngresso, onCheckedChange = onRichiedeIngressoChange)
        Text("Password di ingresso")
    }
    if (richiedeIngresso) {
        OutlinedTextField(
            value = passwordIngresso,
            onValueChange = onPasswordIngressoChange,
            label = { Text("Password per entrare") },
        )
    }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = richiedeTrasferimento, onCheckedChange = onRichiedeTrasferimentoChange)
        Text("Password ad ogni trasferimento")
    }
    if (richiedeTrasferimento) {
        OutlinedTextField(
            value = passwordTrasferimento,
            onValueChange = onPasswordTrasferimentoChange,
            label = { Text("Password per trasferire i file") },
        )
    }
}

/**
 * "Entra" is enabled only when no check is running and either the network needs no password or a
 * non-blank one has been typed. Only "Annulla" is disabled during a check; onDismissRequest stays
 * active.
 */
@Composable
fun DialogoEntraReteScoperta(
    rete: RuoloServer.ReteScoperta,
    onChiudi: () -> Unit,
    onEntrata: (idRete: String) -> Unit,
) {
    val password = remember { mutableStateOf("") }
    val usaSempre = remember { mutableStateOf(false) }
    val inCorso = remember { mutableStateOf(false) }
    val errore = remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves the composition, so closing the dialog drops
    // a verification that is still running.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(
                onClick = {
                    tentaIngresso(rete, onEntrata, scope, inCorso, errore, password, usaSempre)
                },
                enabled = !inCorso.value &&
                    (!rete.richiedePasswordIngresso || password.value.isNotBlank()),
            ) { Text(if (inCorso.value) "Verifica..." else "Entra") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi, enabled = !inCorso.value) { Text("Annulla") }
        },
        title = { Text("Entra in \"${rete.nomeVisualizzato}\"") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (rete.richiedePasswordIngresso) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text("Password di ingresso") },
                    )
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = usaSempre.value, onCheckedChange = { usaSempre.value = it })
                    Text("Usa sempre questa rete")
                }
                // Holds the reason for the last failed attempt; the next attempt clears it before
                // it starts.
                errore.value?.let { Text(it) }
            }
        },
    )
}

/**
 * Se la rete attiva e' gia' quella scoperta vi entra subito; altrimenti verifica l'ingresso in
 * background e, se riesce, registra la rete.
 */
private fun tentaIngresso(
    scoperta: RuoloServer.ReteScoperta,
    onEntrata: (String) -> Unit,
    scope: CoroutineScope,
    inCorso: MutableState<Boolean>,
    errore: MutableState<String?>,
    password: MutableState<String>,
    usaSempre: MutableState<Boolean>,
) {
    val attiva = Reti.leggiReteAttiva()
    // An active network with the same id counts as already joined. Then no verification,
    // password check or registration happens, and "Usa sempre" is not applied.
    if (attiva != null && attiva.idRete == scoperta.idRete) {
        // Gia' membri della stessa rete: basta entrare.
        onEntrata(attiva.idRete)
        return
    }
    // Set before launching so both buttons disable at once, and a second tap cannot start a
    // parallel attempt.
    inCorso.value = true
    errore.value = null
    scope.launch {
        // The blocking check runs on IO. The code after withContext resumes on the scope's own
        // dispatcher, so the state writes below happen on the UI thread.
        val risposta = withContext(Dispatchers.IO) {
            verificaIngressoRisultato(scoperta, password)
        }
        // Reset before branching, so the buttons are enabled again on both success and failure.
        inCorso.value = false
        if (risposta.esito) {
            // Uses the server's name if it is non-blank, otherwise the advertised one. The
            // password is stored only when the network requires one, and the origin policy and its
            // version come from the server's reply.
            Reti.registraReteTrovata(
                idRete = scoperta.idRete,
                nomeProposto = risposta.nome?.takeIf { it.isNotBlank() } ?: scoperta.nome,
                passwordIngressoConfermata = password.value.takeIf { scoperta.richiedePasswordIngresso },
                policyOrigine = risposta.policyOrigine,
                versionePolicyOrigine = risposta.versionePolicyOrigine,
            )
            // The default network is set only after registration has succeeded, so a failed join
            // never changes it.
            if (usaSempre.value) Reti.impostaRetePredefinita(scoperta.idRete)
            onEntrata(scoperta.idRete)
        } else {
            // A fallback text is used when the reply carries no reason.
            errore.value = risposta.motivo ?: "ingresso non riuscito"
        }
    }
}

@Composable
fun DialogoNomeDispositivo(onConfermato: (nome: String) -> Unit) {
    // The stored name is read once, on first composition. With an empty onDismissRequest and no
    // dismiss button, the dialog closes only through "Conferma" with a non-blank name.
    val nome = remember { mutableStateOf(Identita.leggiNomeDispositivo()) }
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = { onConfermato(nome.value) },
                enabled = nome.value.isNotBlank(),
            ) { Text("Conferma") }
        },
        title = { Text("Nome di questo dispositivo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Come vuoi che questo dispositivo sia visto dagli altri sulla rete?")
                OutlinedTextField(
                    value = nome.value,
                    onValueChange = { nome.value = it },
                    label = { Text("Nome dispositivo") },
                )
            }
        },
    )
}

/**
 * Contatto diretto di un dispositivo trovato: se ne chiede la scheda della rete provando il suo
 * IP e i suoi indirizzi propri.
 */
@Composable
fun DialogoServerManuale(
    onChiudi: () -> Unit,
    onTrovata: (RuoloServer.ReteScoperta) -> Unit,
) {
    val inCorso = remember { mutableStateOf(false) }
    val errore = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A snapshot of the devices found so far, taken on each recomposition.
    val trovati = Discovery.elencoTrovati()

    // There is no confirm action; each device row carries its own "Contatta" button.
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {},
        dismissButton = {
            OutlinedButton(onClick = onChiudi, enabled = !inCorso.value) { Text("Chiudi") }
        },
        title = { Text("Cerca server per IP") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (trovati.isEmpty()) {
                    Text("Nessun dispositivo con l'app trovato per ora nelle vicinanze.")
                } else {
                    Text("Scegli il dispositivo da contattare direttamente:")
                    trovati.forEach { trovato ->
                        Row(
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(trovato.nomeDispositivo, modifier = Modifier.weight(1f))
                            // Every row shares one inCorso flag, so contacting any device disables
                            // all the buttons and labels all of them "Ricerca...".
                            OutlinedButton(
                                onClick = {
                                    cerca(scope, inCorso, errore, onTrovata, trovato)
                                },
                                enabled = !inCorso.value,
                            ) { Text(if (inCorso.value) "Ricerca..." else "Contatta") }
                        }
                    }
                }
                errore.value?.let { Text(it) }
            }
        },
    )
}

/**
 * Asks a found device for its network details at each of its known addresses. A usable, not yet
 * stored network is turned into a ReteScoperta and passed to onTrovata; any other outcome becomes
 * an error message.
 */
private fun cerca(
    scope: CoroutineScope,
    inCorso: MutableState<Boolean>,
    errore: MutableState<String?>,
    onTrovata: (RuoloServer.ReteScoperta) -> Unit,
    trovato: Discovery.DispositivoTrovato,
) {
    val indirizzi = (listOf(trovato.indirizzoIp) + trovato.indirizziPropri).distinct()
    inCorso.value = true
    errore.value = null
    scope.launch {
        val risposta = withContext(Dispatchers.IO) {
            richiediInfoReteRisultato(indirizzi)
        }
        inCorso.value = false
        // Checked in order: a reported failure, a reply without an id, then a network already
        // stored here. onTrovata is reached only when all three pass.
        when {
            risposta.motivo != null -> errore.value = risposta.motivo
            risposta.idRete == null -> errore.value = "risposta non valida dal dispositivo"
            // A network already stored locally is rejected, so the same network is not offered
            // twice.
            Reti.leggiRete(risposta.idRete) != null ->
                errore.value = "rete gia' presente su questo dispositivo"
            else -> {
                // Falls back to the network id when the reply has no name or a blank one.
                val nome = risposta.nome?.takeIf { it.isNotBlank() } ?: risposta.idRete
                // The advertising address is the device's discovered IP, while the whole ordered
                // list is kept as candidates for later contact.
                onTrovata(
                    RuoloServer.ReteScoperta(
                        idRete = risposta.idRete,
                        nome = nome,
                        nomeVisualizzato = RuoloServer.nomeVisualizzatoRete(risposta.idRete, nome),
                        richiedePasswordIngresso = risposta.richiedePasswordIngresso,
                        indirizzoAnnunciante = trovato.indirizzoIp,
                        indirizziCandidati = indirizzi,
                    )
                )
            }
        }
    }
}
