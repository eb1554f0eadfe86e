/*
 * Draws one lazy-list card for a discovered network, taken from a mixed item list by index. The
 * card shows the network's name, a disambiguation code computed against the visible saved
 * networks, its description, host, ports and online state. Its buttons do not act on their own:
 * they write the chosen network into the MutableState holders passed in, so code sharing those
 * holders reacts. The rename button also bumps the list version counter.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

// ReteScoperta non ha questi campi: valori vuoti, solo perche' questa scheda (non usata) compili.
private val RuoloServer.ReteScoperta.descrizione: String? get() = null
/**
 * Kotlin resolves member properties before extensions, so a ReteScoperta member with one of these
 * names would be used instead of these getters.
 */
private val RuoloServer.ReteScoperta.hostBase: String get() = ""
private val RuoloServer.ReteScoperta.portaHttp: Int? get() = null
private val RuoloServer.ReteScoperta.portaHttps: Int? get() = null
private val RuoloServer.ReteScoperta.attiva: Boolean get() = false
private val RuoloServer.ReteScoperta.isProprietario: Boolean get() = false

/**
 * Holds the item list and the state holders by reference; its (LazyItemScope, Int) shape matches a
 * composable item-content function that a lazy list calls with each index.
 */
private class SchermataRetiItemCardContent(
    private val items: List<Any?>,
    private val tuttiRetiVisibili: List<Reti.Rete>,
    private val versioneElenco: MutableState<Int>,
    private val reteScopertaInRinomina: MutableState<RuoloServer.ReteScoperta?>,
    private val reteScopertaInIngresso: MutableState<RuoloServer.ReteScoperta?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int
    ) {
            // Unchecked cast: an item at this index that is not a ReteScoperta throws
            // ClassCastException, and an index beyond items throws IndexOutOfBoundsException.
            val rete = items[index] as RuoloServer.ReteScoperta
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Recomputed only when rete or tuttiRetiVisibili differ from the previous
                    // composition's keys; each visible saved network is reduced to a name and id
                    // pair for the comparison.
                    val codiceOmonimia = remember(rete, tuttiRetiVisibili) {
                        codiceOmonimia(
                            rete.nome,
                            rete.idRete,
                            tuttiRetiVisibili.map { it.nome to it.idRete }
                        )
                    }
                    androidx.compose.material3.Text(rete.nome)
                    // A blank code, such as an empty string, skips this line entirely.
                    if (codiceOmonimia.isNotBlank()) {
                        androidx.compose.material3.Text(
                            text = "Codice: $codiceOmonimia",
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    // Null and blank descriptions are both dropped by takeIf, so no empty Text is
                    // laid out.
                    rete.descrizione
                        ?.takeIf(String::isNotBlank)
                        ?.let { descrizione ->
                            androidx.compose.material3.Text(
                                text = descrizione,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                            )
                        }
                    androidx.compose.material3.Text(
                        text = "Host base: ${rete.hostBase}",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    androidx.compose.material3.Text(
                        text = "Server: porta ${rete.portaHttp} HTTP / ${rete.portaHttps} HTTPS",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    androidx.compose.material3.Text(
                        text = "Conversione dinamica attiva: video e audio",
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    val stato = if (rete.attiva) "Piattaforma online" else "Piattaforma offline"
                    androidx.compose.material3.Text(
                        text = stato,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The weighted Spacer takes all free width, pushing the owner label or the
                        // entry button to the right edge.
                        Spacer(modifier = Modifier.weight(1f))
                        // Owners see a static label; anyone else gets a button that stores this
                        // network in reteScopertaInIngresso for whoever observes that state.
                        if (rete.isProprietario) {
                            androidx.compose.material3.Text(text = "Proprietario")
                        } else {
                            androidx.compose.material3.Button(onClick = { reteScopertaInIngresso.value = rete }) {
                                androidx.compose.material3.Text("Ingresso")
                            }
                        }
                    }
                    // Setting the rename target and incrementing versioneElenco are both state
                    // writes, so composables reading either holder are scheduled to recompose.
                    androidx.compose.material3.TextButton(onClick = {
                        reteScopertaInRinomina.value = rete
                        versioneElenco.value += 1
                    }) {
                        androidx.compose.material3.Text(
                            text = "Rinomina in locale",
                            color = androidx.compose.material3.MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
    }
}
