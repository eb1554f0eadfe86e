/*
 * Click handler that writes the held network's idRete into reteInOrigineFile; Compose readers of
 * that state then recompose.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.reti.Reti

internal class SchermataRetiOrigineFile(
    private val rete: Reti.Rete,
    private val reteInOrigineFile: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reteInOrigineFile.value = rete.idRete
    }
}
