package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState

/**
 * Same behaviour as RicaricaVersioneUno: invoking passes versione to ricaricafnz.
 */
private class RicaricaVersioneDue(
    private val versione: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        ricaricafnz(versione)
    }
}
