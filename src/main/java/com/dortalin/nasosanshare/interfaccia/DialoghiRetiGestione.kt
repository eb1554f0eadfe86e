/*
 * Compose dialogs for managing one network: renaming it, setting its entry and transfer passwords,
 * removing or leaving it, blocking and unblocking devices on it, and choosing whether sent files
 * are copied or moved. Most of them keep an editable draft in remembered state, seeded from the
 * value passed in, and hand it to the caller's callback only when Save or another confirm button
 * is pressed. Dismissing calls onChiudi, and no dialog hides itself, so closing is left to the
 * caller. The blocks dialog is the exception: it calls Reti directly on each action and re-reads
 * its data through a counter.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

// ============================================================
// File DialoghiRetiGestione.kt
// Scopo:
// Dialog di gestione di una rete: nome, password, eliminazione,
// blocchi di dispositivo e copia/spostamento dei file.
// ============================================================

@Composable
fun DialogoRinominaRete(
    reteCorrente: String,
    onChiudi: () -> Unit,
    onConfermato: (String) -> Unit
) {
    // The draft is seeded only on first composition, because remember has no key here; a later
    // change of reteCorrente while the dialog stays open does not reset the field. Save is
    // disabled for blank text such as "   ", but the value sent is not trimmed, so " Casa " is
    // passed as is.
    val valore = remember { mutableStateOf(reteCorrente) }
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(
                onClick = { onConfermato(valore.value) },
                enabled = valore.value.isNotBlank()
            ) { Text("Salva") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Annulla") }
        },
        title = { Text("Rinomina rete") },
        text = {
            OutlinedTextField(
                value = valore.value,
                onValueChange = { valore.value = it },
                label = { Text("Nome rete") }
            )
        }
    )
}

/**
 * Sends two nullable passwords to onConfermato, where null means that kind of protection is off
 * and a string means it is on with that password.
 */
@Composable
fun DialogoCambiaMetodoIngresso(
    passwordIngressoCorrente: String?,
    passwordTrasferimentoCorrente: String?,
    onChiudi: () -> Unit,
    onConfermato: (String?, String?) -> Unit
) {
    // The switch starts on only when a current password exists and is not empty, so both null and
    // "" start it off with an empty field.
    val protezioneIngresso = remember {
        mutableStateOf(!passwordIngressoCorrente.isNullOrEmpty())
    }
    val testoPasswordIngresso = remember {
        mutableStateOf(passwordIngressoCorrente.orEmpty())
    }
    val protezioneTrasferimento =
        remember { mutableStateOf(!passwordTrasferimentoCorrente.isNullOrEmpty()) }
    val testoPasswordTrasferimento =
        remember { mutableStateOf(passwordTrasferimentoCorrente.orEmpty()) }
    // On Save, a switch that is on sends its text even when it is empty, so on plus "" yields ""
    // rather than null; a switch that is off sends null and ignores any typed text.
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(
                onClick = {
                    onConfermato(
                        if (protezioneIngresso.value) testoPasswordIngresso.value else null,
                        if (protezioneTrasferimento.value) testoPasswordTrasferimento.value else null
                    )
                }
            ) { Text("Salva") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Annulla") }
        },
        title = { Text("Password rete") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // All four values live in this dialog's state and are passed down together with
                // their setters, so Save sends whatever the fields last wrote back.
                CampiPasswordRete(
                    richiedeIngresso = protezioneIngresso.value,
                    onRichiedeIngressoChange = { protezioneIngresso.value = it },
                    passwordIngresso = testoPasswordIngresso.value,
                    onPasswordIngressoChange = { testoPasswordIngresso.value = it },
                    richiedeTrasferimento = protezioneTrasferimento.value,
                    onRichiedeTrasferimentoChange = {
                        protezioneTrasferimento.value = it
                    },
                    passwordTrasferimento = testoPasswordTrasferimento.value,
                    onPasswordTrasferimentoChange = {
                        testoPasswordTrasferimento.value = it
                    }
                )
            }
        }
    )
}

/**
 * onConferma(true) is the owner's delete-for-everyone choice, and onConferma(false) means leaving
 * on this device only.
 */
@Composable
fun DialogoEliminaRete(
    eProprietario: Boolean,
    eInviiInCoda: Boolean,
    onChiudi: () -> Unit,
    onConferma: (eliminaPerTuttiFlag: Boolean) -> Unit
) {
    // The queue warning starts with a space so that it reads as a second sentence when appended to
    // either explanation below.
    val messaggioCoda = if (eInviiInCoda) {
        " Ci sono invii in coda su questa rete: verranno annullati."
    } else {
        ""
    }
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(onClick = { onConferma(eProprietario) }) {
                // The main button passes eProprietario itself, so an owner gets "Elimina per
                // tutti" with true and a non-owner gets "Esci" with false.
                Text(if (eProprietario) "Elimina per tutti" else "Esci")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Annulla") }
        },
        title = { Text("Rimuovi questa rete") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (eProprietario) {
                    Text("Sei il proprietario di questa rete (ruolo server attivo).$messaggioCoda")
                    // Owners also get a second route that leaves without deleting, reusing the
                    // same callback with false.
                    OutlinedButton(onClick = { onConferma(false) }) { Text("Esci soltanto") }
                } else {
                    Text("Uscirai da questa rete su questo dispositivo.$messaggioCoda")
                }
            }
        }
    )
} // fun DialogoEliminaRete

/**
 * Gestisce i blocchi di dispositivo su UNA rete.
 *
 * Due sezioni in un unico dialog:
 *  - in cima, i dispositivi GIÀ bloccati su questa rete, ciascuno sbloccabile;
 *  - in fondo, "Blocca dispositivo", che apre un elenco DA CUI SCEGLIERE chi
 *    bloccare fra i dispositivi conosciuti su questa rete.
 */
@Composable
fun DialogoBlocchiRete(idRete: String, onChiudi: () -> Unit) {
    // This counter is used only as a remember key, and each increment throws away the cached
    // network and device list so the next composition reads them again.
    val aggiornamento = remember { mutableStateOf(0) }
    val mostraScelta = remember { mutableStateOf(false) }
    // Ricostruite a ogni cambio (blocco/sblocco fatto qui): il dialog riflette da sé
    // ciò che ha appena fatto, senza chiudere e riaprire.
    val rete = remember(aggiornamento.value) {
        // leggiRete may return null, and in that case the blocked list below falls back to empty.
        Reti.leggiRete(idRete)
    }
    val dispositiviBloccati = rete?.dispositiviBloccati ?: emptyList()
    val elenco = remember(aggiornamento.value) {
        // The same device list serves both the name lookup for blocked ids and the pick list of
        // blockable devices.
        RuoloServer.elencoDispositivi(idRete)
    }
    // Il nome di un id bloccato, se lo conosciamo; altrimenti l'id stesso.
    fun nomeDispositivo(id: String): String =
        elenco.firstOrNull { it.idDispositivo == id }?.nomeDispositivo ?: id
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(onClick = { mostraScelta.value = true }) { Text("Blocca dispositivo") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Chiudi") }
        },
        title = { Text("Dispositivi bloccati") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty block list shows a message instead of an empty LazyColumn.
                if (dispositiviBloccati.isEmpty()) {
                    Text("Nessun dispositivo bloccato su questa rete.")
                } else {
                    LazyColumn {
                        // Unblocking calls Reti first and bumps the counter second, so the re-read
                        // that follows already sees the device removed.
                        items(dispositiviBloccati) { id ->
                            ListItem(
                                headlineContent = { Text(nomeDispositivo(id)) },
                                supportingContent = { Text(id) },
                                trailingContent = {
                                    TextButton(onClick = {
                                        Reti.sbloccaDispositivo(idRete, id)
                                        aggiornamento.value++
                                    }) { Text("Sblocca") }
                                }
                            )
                        }
                    }
                }
            }
        }
    )
    // The pick list is composed after the AlertDialog, so it opens on top while the blocks dialog
    // stays underneath.
    if (mostraScelta.value) {
        // Solo chi non è già bloccato.
        val bloccabili = elenco.filter { it.idDispositivo !in dispositiviBloccati }
        // Only known devices that are not already blocked are offered. After a pick, the picker
        // closes and the counter re-reads both lists, so the blocked section shows the new entry
        // at once.
        DialogoSceltaElenco(
            titolo = "Blocca dispositivo",
            elenco = bloccabili,
            testoVuoto = "Nessun altro dispositivo conosciuto su questa rete da bloccare.",
            etichetta = { it.nomeDispositivo },
            onChiudi = { mostraScelta.value = false },
            onScelto = { dispositivo ->
                Reti.bloccaDispositivo(idRete, dispositivo.idDispositivo)
                mostraScelta.value = false
                aggiornamento.value++
            }
        )
    }
} // fun DialogoBlocchiRete

// ============================================================
// Impostazione della policy origine file per rete: copia o sposta.
// ============================================================

/**
 * Dialog per impostare, per QUESTA rete, se i file inviati vengono copiati
 * o spostati, oppure se si segue l'impostazione globale.
 */
@Composable
fun DialogoOrigineFileRete(
    valoreAttuale: Reti.PolicyOrigineFileRete,
    onChiudi: () -> Unit,
    onConfermato: (Reti.PolicyOrigineFileRete) -> Unit
) {
    // Same pattern as the rename dialog: an unkeyed draft that reaches the caller only through
    // Save.
    val valore = remember { mutableStateOf(valoreAttuale) }
    AlertDialog(
        onDismissRequest = onChiudi,
        confirmButton = {
            Button(onClick = { onConfermato(valore.value) }) { Text("Salva") }
        },
        dismissButton = {
            OutlinedButton(onClick = onChiudi) { Text("Annulla") }
        },
        title = { Text("Spostamento file: comportamento in questa rete") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Spells out the three choices, including that moving deletes the sender's
                // original only after confirmed delivery.
                Text(
                    "Copia: l'originale resta sul mittente. Sposta: l'originale viene " +
                        "cancellato dopo la consegna confermata. \"Usa impostazione base\" " +
                        "segue la scelta globale delle impostazioni."
                )
                // entries lists every policy constant in declaration order, each shown by its own
                // etichetta, and a selection changes only the draft until Save.
                RigaDropdown(
                    titolo = "Copia o sposta",
                    opzioni = Reti.PolicyOrigineFileRete.entries,
                    selezionata = valore.value,
                    etichetta = { it.etichetta },
                    onSelezione = { valore.value = it }
                )
            }
        }
    )
}
