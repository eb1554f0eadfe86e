/*
 * Two Compose settings blocks for editing the device name and the DDNS settings. Each block seeds
 * local state once from Identita or Ddns, so edits stay on screen only until Salva is pressed. The
 * button then writes the values back and calls ricarica so the caller can refresh. The DDNS block
 * sits in a collapsible group, and on save it also calls Reti.aggiornaConnettivitaPerReteAttiva
 * after storing the credentials.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.reti.Reti

// Blocchi di impostazioni per il nome dispositivo e il DDNS.

/** Nome dispositivo: modificabile e salvato con il pulsante. */
@Composable
internal fun GruppoNomeDispositivo(ricarica: () -> Unit) {
    // remember reads the stored name only when this composable first enters composition, so a
    // later change to the stored value is not shown until the block is recreated.
    var nomeDispositivo by remember { mutableStateOf(Identita.leggiNomeDispositivo()) }
    VoceGruppoSingola("Nome dispositivo") {
        RigaImpostazione("") {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = nomeDispositivo, onValueChange = { nomeDispositivo = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // The name is saved before ricarica runs, so the reload already sees the new
                // value.
                OutlinedButton(onClick = { Identita.impostaNomeDispositivo(nomeDispositivo); ricarica() }, modifier = Modifier.padding(top = 4.dp)) { Text("Salva") }
            }
        }
    }
}

/** DDNS (raggiungibilita' da internet): abilitazione e credenziali. */
@Composable
internal fun GruppoDdns(gruppoAperto: String, onToggle: () -> Unit, ricarica: () -> Unit) {
    // Every DDNS field, including the switch, is seeded once from Ddns and held only here; nothing
    // is written until Salva.
    var abilitato by remember { mutableStateOf(Ddns.abilitato) }
    var hostname by remember { mutableStateOf(Ddns.hostname) }
    var nomeutente by remember { mutableStateOf(Ddns.nomeutente) }
    var password by remember { mutableStateOf(Ddns.password) }
    var serverPersonalizzato by remember { mutableStateOf(Ddns.serverPersonalizzato) }

    // "ddns" is both the group key and the value compared with gruppoAperto, so the group is
    // expanded only when the caller passes exactly that id; opening and closing are left to
    // onToggle.
    GruppoCollassabile("ddns", "DDNS (raggiungibilita' da internet)", gruppoAperto == "ddns", onToggle) {
        RigaSwitch("DDNS attivo", abilitato) { abilitato = it }
        RigaImpostazione("") {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                OutlinedTextField(value = hostname, onValueChange = { hostname = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Nome host (es. mionome.duckdns.org)") }, singleLine = true)
                OutlinedTextField(value = nomeutente, onValueChange = { nomeutente = it }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), label = { Text("Nome utente / token") }, singleLine = true)
                // The transformation only masks what is displayed; the password state still holds
                // plain text.
                OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), label = { Text("Password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                OutlinedTextField(value = serverPersonalizzato, onValueChange = { serverPersonalizzato = it }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), label = { Text("Server personalizzato (opzionale, se non DuckDNS)") }, singleLine = true)
                // All five values go to Ddns in a single call, so the form is saved exactly as
                // shown, including any half-edited field; the connectivity update and ricarica run
                // only after that call.
                OutlinedButton(onClick = {
                    Ddns.impostaCredenziali(abilitato, hostname, nomeutente, password, serverPersonalizzato)
                    Reti.aggiornaConnettivitaPerReteAttiva()
                    ricarica()
                }, modifier = Modifier.padding(top = 4.dp)) { Text("Salva") }
            }
        }
    }
}
