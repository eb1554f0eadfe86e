/*
 * Click handler that puts the whole discovered network, not only its id, into
 * reteScopertaInRinomina for Compose readers.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

internal class SchermataRetiRinominaScoperta(
    private val scoperta: RuoloServer.ReteScoperta,
    private val reteScopertaInRinomina: MutableState<RuoloServer.ReteScoperta?>,
) : () -> Unit {
    override fun invoke() {
        reteScopertaInRinomina.value = scoperta
    }
}
