package com.dortalin.nasosanshare.discovery

// Dati di un invito ricevuto: la rete, se serve la password di ingresso, il dispositivo che lo
// ha mandato, il suo indirizzo e l'indirizzo del server di verifica indicato nell'invito.
data class DettaglioInvitoRicevuto(
    val idRete: String,
    val nomeRete: String,
    val richiedePasswordIngresso: Boolean,
    val idDispositivoMittente: String,
    val nomeDispositivoMittente: String,
    val ipMittente: String,
    val ipVerifica: String,
)
