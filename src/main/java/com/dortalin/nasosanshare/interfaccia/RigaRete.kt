/*
 * Renders one network as a card showing its name, code, owner and send type, plus a default
 * checkbox, a "Primaria" button and an "Altro" overflow menu of actions. The composable keeps only
 * whether the menu is open and sends every change out through caller-supplied callbacks. The
 * caller must recompose it with new arguments for a change to show. The menu's contents depend on
 * eProprietario and on which optional callbacks are non-null.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.reti.Reti

@Composable
fun RigaRete(
    rete: Reti.Rete,
    attiva: Boolean,
    predefinita: Boolean,
    eProprietario: Boolean,
    codice: String,
    proprietario: String,
    tipoTesto: String,
    tipoCambiato: Boolean,
    alTocco: () -> Unit,
    alCambioPredefinita: (Boolean) -> Unit,
    alRinomina: () -> Unit,
    alCambiaPassword: () -> Unit,
    alBlocchi: () -> Unit,
    alOrigineFile: () -> Unit,
    alElimina: () -> Unit,
    // Voci della schermata Reti; null = voce non mostrata.
    alSpostaSu: (() -> Unit)? = null,
    alSpostaGiu: (() -> Unit)? = null,
    alProprietario: (() -> Unit)? = null,
    alSvuota: (() -> Unit)? = null
) {
    // Remembered per call site, so each card has its own open/closed flag, and it survives
    // recompositions while the card stays in composition.
    var menuAperto by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label is built from rete.nome, so a network named "Casa" with attiva
                    // true shows "Casa (attiva)".
                    Text(if (attiva) "${rete.nome} (attiva)" else rete.nome)
                    CodiceCliccabile(codice, rete.idRete)
                    // The owner is appended only when proprietario is non-empty; passing an empty
                    // string hides this text.
                    if (proprietario.isNotEmpty()) Text("- $proprietario", color = Colori.testoPrincipale)
                }
                // The send type turns to the error colour when tipoCambiato is true and uses the
                // normal text colour otherwise.
                Text("Invio: $tipoTesto", color = if (tipoCambiato) Colori.errore else Colori.testoPrincipale)
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox stores no state of its own: it shows predefinita and forwards
                    // the requested value, so it stays unchanged until the caller passes a new
                    // predefinita.
                    Checkbox(checked = predefinita, onCheckedChange = alCambioPredefinita)
                    Text("Usa sempre questa")
                }
            }
            // Only an inactive network gets this button, so the active one cannot be selected
            // again from here.
            if (!attiva) OutlinedButton(onClick = alTocco) { Text("Primaria") }
            // The Box anchors the dropdown to the "Altro" button it wraps.
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { menuAperto = true }) { Text("Altro") }
                DropdownMenu(expanded = menuAperto, onDismissRequest = { menuAperto = false }) {
                    // Owner-only actions
                    if (eProprietario) {
                        // Each item sets menuAperto to false before running its callback, so the menu
                        // closes whatever the callback then shows.
                        DropdownMenuItem(text = { Text("Rinomina") }, onClick = {
                            menuAperto = false
                            alRinomina()
                        })
                        DropdownMenuItem(text = { Text("Cambia password") }, onClick = {
                            menuAperto = false
                            alCambiaPassword()
                        })
                        DropdownMenuItem(text = { Text("Blocchi") }, onClick = {
                            menuAperto = false
                            alBlocchi()
                        })
                    }
                    // The optional items keep this fixed order, and each is skipped when its
                    // callback is null. For example, if only alSvuota is given, just "Svuota coda
                    // invii" appears between the owner items and "Origine dei file".
                    listOf(
                        "Sposta su" to alSpostaSu, "Sposta giu'" to alSpostaGiu,
                        "Diventa proprietario" to alProprietario, "Svuota coda invii" to alSvuota
                    ).forEach { (voce, azione) ->
                        if (azione != null) DropdownMenuItem(text = { Text(voce) }, onClick = {
                            menuAperto = false
                            azione()
                        })
                    }
                    // This item and "Elimina" appear for every network, whatever its ownership,
                    // and always at the end of the menu.
                    DropdownMenuItem(text = { Text("Origine dei file") }, onClick = {
                        menuAperto = false
                        alOrigineFile()
                    })
                    DropdownMenuItem(text = { Text("Elimina") }, onClick = {
                        menuAperto = false
                        alElimina()
                    })
                }
            }
        }
    }
}
