/*
 * Holds Compose-observable flags for whether any transfer is active or paused. They change only
 * when segnalaCambio re-reads Trasferimento, so it must be called after each change there.
 */
package com.dortalin.nasosanshare.trasferimento

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Stato osservabile di attivi/pausa, ricalcolato da Trasferimento. */
object StatoControlli {
    var attivo by mutableStateOf(false)
        private set
    var inPausa by mutableStateOf(false)
        private set

    fun segnalaCambio() {
        attivo = Trasferimento.conteggioAttivi() > 0
        inPausa = Trasferimento.inPausa()
    }
}
