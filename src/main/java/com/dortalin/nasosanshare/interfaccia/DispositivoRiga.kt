/*
 * Draws one row of a lazy list of device ids: the device's name from the catalog, or the raw id if
 * it is not listed, next to a button that unblocks that device in network idRete. The invoke
 * method takes the composer and a changed bitmask itself, in the shape the Compose compiler
 * produces, and uses them to decide whether to redraw the row or skip it.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dortalin.nasosanshare.R
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

internal class DispositivoRiga(
        private val items: List<Any>,
        private val idRete: String,
        private val catalogo: List<RuoloServer.DispositivoCatalogato>,
        private val versione: MutableState<Int>
) {
    // Not a Function4 supertype: with the Compose compiler a @Composable invoke gains its own
    // composer parameters and no longer overrides Function4.invoke.
    @Composable
    fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        scope.apply {
            var dirty = changed
            // A zero field means the caller gave no stability info for scope, so the composer is
            // asked: 0x04 if scope changed, 0x02 if it did not.
            if (changed and 0x06 == 0) {
                dirty = changed or if (composer.changed(scope)) 0x04 else 0x02
            }
            if (changed and 0x30 == 0) {
                dirty = dirty or if (composer.changed(i)) 0x20 else 0x10
            }
            // Skipping needs scope and i both marked unchanged (0x02, 0x10), 0x80 set and 0x01
            // clear. Example: changed=0 and nothing differs gives dirty=0x12, so masked 0x12≠0x92
            // and the row is drawn.
            if (dirty and 0x93 != 0x92 || !composer.skipping) {
                // Throws ClassCastException if the item at i is not a String.
                val idDispositivo = items[i] as String
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                ) {
                    Text(
                            text = nomeDispositivo(catalogo, idDispositivo)
                    )
                    // Unblocks first, then increments versione, a shared MutableState, so anything
                    // reading it recomposes.
                    OutlinedButton(
                            onClick = {
                                Reti.sbloccaDispositivo(idRete, idDispositivo)
                                versione.value++
                            },
                            content = {
                                Text(
                                        text = stringResource(R.string.bottone_azione_sblocca),
                                        style = MaterialTheme.typography.labelLarge,
                                        softWrap = false
                                )
                            }
                    )
                }
            } else {
                // Reuses the row already drawn for this group.
                composer.skipToGroupEnd()
            }
        }
    }
}

// Il nome di un id nel catalogo della rete, se lo conosciamo; altrimenti l'id stesso.
private fun nomeDispositivo(catalogo: List<RuoloServer.DispositivoCatalogato>, id: String): String =
    catalogo.firstOrNull { it.idDispositivo == id }?.nomeDispositivo ?: id
