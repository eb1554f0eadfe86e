package com.dortalin.nasosanshare.discovery

// Esito di un invito per una rete e un dispositivo.
data class EsitoInvitoRete(
    val idRete: String,
    val nomeRete: String,
    val idDispositivo: String,
    val nomeDispositivo: String,
    val esito: String
)
