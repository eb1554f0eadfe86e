/*
 * Shows a modal dialog for a received invitation to join a network, letting the user accept it
 * (entering a password when the invite requires one) or refuse it. Accepting launches a coroutine
 * that verifies entry on the IO dispatcher. On success it registers the network, makes it active
 * if none is, reports the acceptance to DiscoveryInvito and calls alConcluso. The three remembered
 * states drive the buttons: once errore is set, they become Riprova and Chiudi.
 */
package com.dortalin.nasosanshare.interfaccia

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortalin.nasosanshare.GestoreIngressoRete
import com.dortalin.nasosanshare.discovery.DettaglioInvitoRicevuto
import com.dortalin.nasosanshare.discovery.DiscoveryInvito
import com.dortalin.nasosanshare.reti.Reti

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SchermataInvitoRicevuto(
    invito: DettaglioInvitoRicevuto,
    alConcluso: () -> Unit
) {
    // Always passed to verification, but stored with the network only when the invite requires a
    // password.
    var password by remember { mutableStateOf("") }
    // True only while verification runs; it disables every button.
    var inCorso by remember { mutableStateOf(false) }
    // A non-null value marks a failed attempt and switches both buttons to their retry and close
    // variants.
    var errore by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun accetta() {
        inCorso = true
        errore = null

        scope.launch {
            // The sender IP always comes first, and the verification IP is added only when it is
            // non-blank and different. For example, sender "x" with verification "x" gives a
            // single address.
            val indirizzi = buildList {
                add(invito.ipMittente)
                if (invito.ipVerifica.isNotBlank() && invito.ipVerifica != invito.ipMittente) {
                    add(invito.ipVerifica)
                }
            }

            // 1) verifica ingresso alla rete invitante
            val verifica = withContext(Dispatchers.IO) {
                GestoreIngressoRete.verificaIngressoMulti(
                    idRete = invito.idRete,
                    indirizzi = indirizzi,
                    password = password
                )
            }

            // Reset before the result is checked, so the buttons are usable again after a failure.
            inCorso = false

            if (!verifica.esito) {
                // Uses a generic message when the verification gives no reason.
                errore = verifica.motivo ?: "ingresso non riuscito"
                return@launch
            }

            // 2) salvataggio della rete nel dispositivo ricevente
            Reti.registraReteTrovata(
                idRete = invito.idRete,
                nomeProposto = verifica.nome?.takeIf { it.isNotBlank() } ?: invito.nomeRete,
                passwordIngressoConfermata = if (invito.richiedePasswordIngresso) password else null,
                policyOrigine = verifica.policyOrigine,
                versionePolicyOrigine = verifica.versionePolicyOrigine
            )

            // An already active network is kept; the invited one becomes active only if none is
            // set.
            if (Reti.leggiIdReteAttiva() == null) {
                Reti.impostaReteAttiva(invito.idRete)
            }

            // 3) pulizia invito e finestra
            DiscoveryInvito.accettaInvito(
                idRete = invito.idRete,
                nomeRete = invito.nomeRete,
                ipMittente = invito.ipMittente
            )

            // Reached only on success; after a failure the dialog stays open showing errore.
            alConcluso()
        }
    }

    // Runs synchronously on the caller, with no coroutine, then closes the dialog.
    fun rifiuta() {
        DiscoveryInvito.rifiutaInvito(
            idRete = invito.idRete,
            nomeRete = invito.nomeRete,
            ipMittente = invito.ipMittente
        )
        alConcluso()
    }

    // The empty dismiss handler keeps the dialog open on outside taps or back, so a button must be
    // chosen.
    AlertDialog(
        onDismissRequest = { },
        title = { Text("Invito da ${invito.nomeDispositivoMittente}") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "Il dispositivo \"${invito.nomeDispositivoMittente}\" ti invita a entrare nella rete \"${invito.nomeRete}\"."
                )

                if (invito.richiedePasswordIngresso) {
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        label = { Text("Password") }
                    )
                }

                errore?.let { Text(it) }
            }
        },
        confirmButton = {
            if (errore == null) {
                // On the first attempt, a required password must be non-blank before accepting is
                // allowed.
                Button(
                    onClick = { accetta() },
                    enabled = !inCorso && (!invito.richiedePasswordIngresso || password.isNotBlank())
                ) {
                    Text(if (inCorso) "Verifica..." else "Si")
                }
            } else {
                // The retry button does not re-check that the password is non-blank.
                Button(
                    onClick = { accetta() },
                    enabled = !inCorso
                ) {
                    Text(if (inCorso) "Verifica..." else "Riprova")
                }
            }
        },
        dismissButton = {
            if (errore == null) {
                OutlinedButton(
                    onClick = { rifiuta() },
                    enabled = !inCorso
                ) {
                    Text("No")
                }
            } else {
                // Closes without calling rifiutaInvito, so the invite is neither accepted nor
                // refused here.
                OutlinedButton(
                    onClick = { alConcluso() },
                    enabled = !inCorso
                ) {
                    Text("Chiudi")
                }
            }
        }
    )
}
