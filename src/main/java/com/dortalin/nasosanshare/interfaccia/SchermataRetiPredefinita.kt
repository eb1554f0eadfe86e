/*
 * Switch handler that takes the new checked value and then reloads the list.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.reti.Reti

internal class SchermataRetiPredefinita(
    private val rete: Reti.Rete,
    private val versioneElenco: MutableState<Int>,
) : (Boolean) -> Unit {
    override fun invoke(predefinita: Boolean) {
        // When true, this network becomes the default; when false, the default is cleared without
        // checking which network held it.
        if (predefinita) {
            Reti.impostaRetePredefinita(rete.idRete)
        } else {
            Reti.rimuoviRetePredefinita()
        }
        forzaRicarico(versioneElenco)
    }
}
