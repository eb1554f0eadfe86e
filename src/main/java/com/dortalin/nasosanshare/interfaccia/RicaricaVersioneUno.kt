package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState

/**
 * Callable wrapper: each invocation hands the shared versione state to forzaRicarico.
 */
private class RicaricaVersioneUno(
    private val versione: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        forzaRicarico(versione)
    }
}
