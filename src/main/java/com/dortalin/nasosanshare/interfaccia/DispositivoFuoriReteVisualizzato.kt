/*
 * Immutable value holding a device id, name, address and displayed network name.
 */
package com.dortalin.nasosanshare.interfaccia

data class DispositivoFuoriReteVisualizzato(
    val idDispositivo: String,
    val nome: String,
    val indirizzo: String,
    val nomeReteVisualizzato: String,
)
