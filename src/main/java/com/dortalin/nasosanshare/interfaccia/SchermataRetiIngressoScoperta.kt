/*
 * Click handler that stores the whole ReteScoperta object in reteScopertaInIngresso, unlike the
 * handlers for known networks, which keep only an id.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

internal class SchermataRetiIngressoScoperta(
    private val scoperta: RuoloServer.ReteScoperta,
    private val reteScopertaInIngresso: MutableState<RuoloServer.ReteScoperta?>,
) : () -> Unit {
    override fun invoke() {
        reteScopertaInIngresso.value = scoperta
    }
}
