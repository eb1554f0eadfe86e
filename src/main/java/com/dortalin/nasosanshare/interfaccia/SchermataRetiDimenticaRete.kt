/*
 * Click handler for a discovered network that removes it from RuoloServer by id, then calls
 * forzaRicarico on the shared list version.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

internal class SchermataRetiDimenticaRete(
    private val scoperta: RuoloServer.ReteScoperta,
    private val versioneElenco: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        RuoloServer.dimenticaReteScoperta(scoperta.idRete)
        // This call comes after the removal, so any reload it causes happens once the entry is
        // gone.
        forzaRicarico(versioneElenco)
    }
}
