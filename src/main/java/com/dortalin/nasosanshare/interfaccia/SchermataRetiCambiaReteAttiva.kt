package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.reti.Reti

/**
 * Click handler that asks cambiaReteAttivaConConferma to move from the current active network to this
 * row's network. The current id goes first and the target id last.
 */
internal class SchermataRetiCambiaReteAttiva(
    private val rete: Reti.Rete,
    private val idReteAttiva: String,
    private val reteInAttesaDiCambio: MutableState<String?>,
    private val versioneElenco: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        cambiaReteAttivaConConferma(idReteAttiva, reteInAttesaDiCambio, versioneElenco, rete.idRete)
    }
}
