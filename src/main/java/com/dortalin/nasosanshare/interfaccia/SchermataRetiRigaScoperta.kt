/*
 * Draws one row for a discovered network, with its display name and a clickable code on the left
 * and buttons to forget, rename or enter it on the right. The outer Row fills the width and uses
 * SpaceBetween, so the buttons sit at the far end. Forget acts at once through RuoloServer and a
 * list reload. Rename and enter only write this ReteScoperta into shared state, and what follows
 * is left to the code that reads that state.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

internal class SchermataRetiRigaScoperta(
    private val scoperta: RuoloServer.ReteScoperta,
    private val tuttiRetiVisibili: List<Pair<String, String>>,
    private val versioneElenco: MutableState<Int>,
    private val reteScopertaInRinomina: MutableState<RuoloServer.ReteScoperta?>,
    private val reteScopertaInIngresso: MutableState<RuoloServer.ReteScoperta?>,
) {
    @Composable
    fun ColumnScope.content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name and code the space left after the three buttons are
            // measured, so a long name narrows this part instead of pushing the buttons out of the
            // row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(scoperta.nomeVisualizzato)
                // The shown code comes from codiceOmonimia, which checks this network's name and
                // id against tuttiRetiVisibili; the id itself is passed separately as the second
                // argument.
                CodiceCliccabile(
                    codiceOmonimia(scoperta.nome, scoperta.idRete, tuttiRetiVisibili),
                    scoperta.idRete,
                )
            }
            // Handlers are remembered per discovered network
            TextButton(onClick = remember(scoperta) { SchermataRetiDimenticaRete(scoperta, versioneElenco) }) {
                Text("Dimentica")
            }
            // The whole ReteScoperta is stored, not just its id, so the rename step gets the
            // discovered entry as it was when clicked.
            TextButton(onClick = remember(scoperta) { SchermataRetiRinominaScoperta(scoperta, reteScopertaInRinomina) }) {
                Text("Rinomina")
            }
            // This is the only outlined button, so entering stands out from the two text actions
            // beside it.
            OutlinedButton(onClick = remember(scoperta) { SchermataRetiIngressoScoperta(scoperta, reteScopertaInIngresso) }) {
                Text("Entra")
            }
        }
    }
}
