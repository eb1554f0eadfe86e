package com.dortalin.nasosanshare

import androidx.compose.runtime.mutableStateOf
import com.dortalin.nasosanshare.discovery.DettaglioInvitoRicevuto
import com.dortalin.nasosanshare.discovery.EsitoInvitoRete

/**
 * Canale reattivo lato proprietario per l'invito a unirsi a una rete: l'ultimo invito
 * ricevuto (in attesa di risposta) e gli esiti degli inviti appena decisi. La UI
 * osserva le versioni per mostrare popup/stati in tempo reale.
 */
object StatoInvito {

    /** Ultimo invito ricevuto, in attesa di una decisione (o null se non c'è). */
    private val invitoInAttesaStato = mutableStateOf<DettaglioInvitoRicevuto?>(null)
    var invitoInAttesa: DettaglioInvitoRicevuto?
        get() = invitoInAttesaStato.value
        private set(valore) { invitoInAttesaStato.value = valore }

    /** Va incrementata a ogni modifica di `elencoInviti`, per far scattare la ricomposizione. */
    private val versioneInvitiStato = mutableStateOf(0)
    var versioneInviti: Int
        get() = versioneInvitiStato.value
        private set(valore) { versioneInvitiStato.value = valore }

    /**
     * Singola voce dello storico "Inviti inviati": aggiornata sul posto (stesso
     * `idDispositivo`) a ogni nuovo esito.
     */
    data class VoceInvitoInviato(
        val idRete: String,
        val nomeRete: String,
        val idDispositivo: String,
        val nomeDispositivo: String,
        val indirizzoIp: String,
        var esito: String,
        var ultimoAggiornamento: Long,
    )

    /** Valori di `esito` inviati dal dispositivo invitato (vedi DiscoveryInvito). */
    object Esito {
        const val PENDENTE = "inAttesa"
    }

    /** Chiave = idDispositivo invitato (un dispositivo ha al più un invito "vivo" alla volta). */
    private val elencoInviti = mutableMapOf<String, VoceInvitoInviato>()

    @Synchronized
    fun pubblicaInvitoRicevuto(dettaglio: DettaglioInvitoRicevuto) {
        if (invitoInAttesa != null) return
        invitoInAttesa = dettaglio
    }

    @Synchronized
    fun concludiInvito() {
        invitoInAttesa = null
    }

    /** Registra/aggiorna l'esito di un invito appena elaborato. */
    @Synchronized
    fun pubblicaEsitoInvito(esito: EsitoInvitoRete, indirizzoIp: String) {
        val esistente = elencoInviti[esito.idDispositivo]
        // Un nuovo invito (altra rete o altro indirizzo) sostituisce la voce del precedente.
        if (esistente != null && esistente.idRete == esito.idRete && esistente.indirizzoIp == indirizzoIp) {
            esistente.esito = esito.esito
            esistente.ultimoAggiornamento = System.currentTimeMillis()
        } else {
            elencoInviti[esito.idDispositivo] = VoceInvitoInviato(
                idRete = esito.idRete,
                nomeRete = esito.nomeRete,
                idDispositivo = esito.idDispositivo,
                nomeDispositivo = esito.nomeDispositivo,
                indirizzoIp = indirizzoIp,
                esito = esito.esito,
                ultimoAggiornamento = System.currentTimeMillis(),
            )
        }
        versioneInviti = versioneInviti + 1
    }

    /** Lista in ordine di ultima modifica decrescente (il più recente in alto). */
    @Synchronized
    fun elencoInvitiInviati(): List<VoceInvitoInviato> =
        elencoInviti.values.sortedByDescending { it.ultimoAggiornamento }

    /** Rinnovo: aggiorna l'istante dell'ultima modifica dello stesso invito. */
    @Synchronized
    fun segnaRinnovato(idDispositivo: String) {
        val voce = elencoInviti[idDispositivo] ?: return
        voce.ultimoAggiornamento = System.currentTimeMillis()
        versioneInviti = versioneInviti + 1
    }

    /** Rimuove un invito dallo storico. */
    @Synchronized
    fun rimuoviVoce(idDispositivo: String) {
        if (elencoInviti.remove(idDispositivo) != null) versioneInviti = versioneInviti + 1
    }
}
