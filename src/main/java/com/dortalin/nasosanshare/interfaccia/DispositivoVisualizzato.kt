/*
 * Immutable record of one device's id, name, nullable pair, server and false-default flag.
 */
package com.dortalin.nasosanshare.interfaccia

data class DispositivoVisualizzato(
    val idDispositivo: String,
    val nome: String,
    val viaAttuale: Pair<String, Int>?,
    val serverAttuale: String,
    val daAggiornare: Boolean = false
)
