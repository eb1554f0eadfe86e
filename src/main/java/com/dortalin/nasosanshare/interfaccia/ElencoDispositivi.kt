package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.Colori
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.verificaDispositivo

/**
 * Intestazione della sezione dei dispositivi fuori rete nell'elenco
 * dei dispositivi.
 */
internal val dispositiviFuoriReteTitle: @Composable LazyItemScope.() -> Unit = {
    ElencoDispositiviDefaults.IntestazioneFuoriRete()
}

/**
 * The RowScope receiver lets this fill a Material3 button's content slot; as a top-level val,
 * every use shares one lambda instance.
 */
internal val invitaButtonText: @Composable RowScope.() -> Unit = {
    Text(ElencoDispositiviDefaults.ETICHETTA_INVITA_FUORI_RETE)
}

/** Intestazione ed etichetta del blocco dei dispositivi fuori rete, usate da [ElencoDispositivi]. */
internal object ElencoDispositiviDefaults {
    const val ETICHETTA_INVITA_FUORI_RETE = "Invita"

    @Composable
    fun IntestazioneFuoriRete() {
        Text(
            "Dispositivi fuori rete",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
            color = Colori.testoFuoriRete
        )
    }
}

/**
 * Lista con "Seleziona tutti" in testa e i dispositivi sotto con la
 * checkbox. `dispositiviFuoriRete` sono mostrati in coda, ognuno con il
 * suo bottone di invito. Ogni elemento riceve un codice che distingue
 * gli omonimi.
 *
 * Tap sulla riga: seleziona/deseleziona. Alla selezione il dispositivo
 * viene subito verificato.
 */
@Composable
fun ElencoDispositivi(
    dispositivi: List<DispositivoVisualizzato>,
    selezionati: Set<String>,
    alCambioSelezione: (Set<String>) -> Unit,
    dispositiviFuoriRete: List<DispositivoFuoriReteVisualizzato> = emptyList(),
    alInvita: (DispositivoFuoriReteVisualizzato) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        RigaSelezionaTutti(dispositivi, selezionati, alCambioSelezione)
        // Both lists feed the homonym code, so a name shared by an in-network and an off-network
        // device still gets told apart.
        val tuttiVisibili = dispositivi.map { it.nome to it.idDispositivo } +
            dispositiviFuoriRete.map { it.nome to it.idDispositivo }
        // The weight gives the list the height left under the select-all row.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // LazyColumn keys must be unique across all items, so each idDispositivo may appear
            // only once in this list.
            items(dispositivi, key = { it.idDispositivo }) { d ->
                val attivo = selezionati.contains(d.idDispositivo)
                val codice = codiceOmonimia(d.nome, d.idDispositivo, tuttiVisibili)
                // The tap handler checks the current selection, starts verification only when a
                // device is being added, and then reports the new set.
                RigaDispositivo(
                    dispositivo = d,
                    selezionato = attivo,
                    codice = codice,
                    alTocco = {
                        val giaSelezionato = selezionati.contains(d.idDispositivo)
                        val nuovi = if (giaSelezionato) selezionati - d.idDispositivo
                        else selezionati + d.idDispositivo
                        // Selezionandolo provo subito a raggiungerlo.
                        if (!giaSelezionato) Discovery.verificaDispositivo(d.idDispositivo)
                        alCambioSelezione(nuovi)
                    },
                )
                HorizontalDivider()
            }
            // Blocco in coda: dispositivi fuori rete, ognuno con il suo
            // bottone di invito.
            if (dispositiviFuoriRete.isNotEmpty()) {
                // This fixed key must not collide with any item key.
                item(key = "intestazionefuorirete") {
                    ElencoDispositiviDefaults.IntestazioneFuoriRete()
                }
                items(
                    dispositiviFuoriRete,
                    key = { "fuorirete_" + it.idDispositivo },
                ) { fuori ->
                    val codice = codiceOmonimia(fuori.nome, fuori.idDispositivo, tuttiVisibili)
                    RigaDispositivoFuoriRete(fuori, codice) { alInvita(fuori) }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Riga "Seleziona tutti" in testa alla lista: la checkbox segue lo stato
 * aggregato di tutti i dispositivi visibili. Tap per passare da
 * "tutti selezionati" a "nessuno" e viceversa.
 */
@Composable
private fun RigaSelezionaTutti(
    dispositivi: List<DispositivoVisualizzato>,
    selezionati: Set<String>,
    alCambioSelezione: (Set<String>) -> Unit,
) {
    // An empty list never counts as all selected, so the box stays unchecked and a tap selects the
    // empty set.
    val tuttiSelezionati = dispositivi.isNotEmpty() && selezionati.size == dispositivi.size
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // This is all or nothing and replaces the whole selection. Unlike a single-row
                // tap, it starts no verification.
                val nuovo = if (tuttiSelezionati) emptySet()
                else dispositivi.map { it.idDispositivo }.toSet()
                alCambioSelezione(nuovo)
            }
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With a null handler the checkbox only shows state; the row's clickable handles the tap,
        // so it works anywhere on the row.
        Checkbox(
            checked = tuttiSelezionati,
            onCheckedChange = null,
        )
        Text("Seleziona tutti")
    }
}

/**
 * Riga di un dispositivo fuori rete: niente checkbox, niente selezione;
 * a destra il bottone di invito.
 */
@Composable
private fun RigaDispositivoFuoriRete(
    dispositivo: DispositivoFuoriReteVisualizzato,
    codice: String,
    alInvita: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight pushes the invite button to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Nome + codice che distingue gli omonimi.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = dispositivo.nome,
                    color = Colori.testoFuoriRete,
                )
                CodiceCliccabile(codice = codice, idCompleto = dispositivo.idDispositivo)
            }
            Text(
                text = "Rete: ${dispositivo.nomeReteVisualizzato}",
                color = Colori.testoFuoriRete,
            )
        }
        OutlinedButton(onClick = alInvita) {
            Text(ElencoDispositiviDefaults.ETICHETTA_INVITA_FUORI_RETE)
        }
    }
}

/**
 * Riga del dispositivo. Se [DispositivoVisualizzato.daAggiornare] è true la
 * riga è evidenziata con sfondo di avviso e bordo di errore.
 */
@Composable
private fun RigaDispositivo(
    dispositivo: DispositivoVisualizzato,
    selezionato: Boolean,
    codice: String,
    alTocco: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .run {
                // Background and border come before clickable and padding, so the highlight covers
                // the whole row, padding included.
                when {
                    dispositivo.daAggiornare -> this
                        .background(Colori.warning.copy(alpha = 0.22f))
                        .border(2.dp, Colori.errore)
                    else -> this
                }
            }
            .clickable(onClick = alTocco)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This checkbox only shows state; the tap goes through the row's alTocco.
        Checkbox(
            checked = selezionato,
            onCheckedChange = null,
        )
        Column {
            // Nome (+ via corrente colorata, se presente) e codice
            // che distingue gli omonimi.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(etichettaColorata(dispositivo))
                CodiceCliccabile(codice = codice, idCompleto = dispositivo.idDispositivo)
            }
            if (dispositivo.daAggiornare) {
                Text(
                    text = "da aggiornare",
                    color = Colori.warning,
                )
            }
        }
    }
}

/**
 * Colore della via in base alla sua priorità.
 */
private fun coloreTipoRete(priorita: Int): Color = when (priorita) {
    // Only 0 and 1 have their own colour; any other value, negatives included, counts as slow.
    0 -> Colori.stradaVeloce
    1 -> Colori.stradaMedia
    else -> Colori.stradaLenta
}

/**
 * Nome + via corrente tra parentesi tonde, colorata secondo la priorità.
 */
private fun etichettaColorata(dispositivo: DispositivoVisualizzato): AnnotatedString {
    return buildAnnotatedString {
        append(dispositivo.nome)
        // With no current route, only the name is shown, without parentheses.
        dispositivo.viaAttuale?.let { (etichetta, priorita) ->
            append(" (")
            // pop(index) ends this style even if append throws, so the following ")" stays
            // uncoloured.
            val indiceStile = pushStyle(SpanStyle(color = coloreTipoRete(priorita)))
            try {
                append(etichetta)
            } finally {
                pop(indiceStile)
            }
            append(")")
        }
    }
}
