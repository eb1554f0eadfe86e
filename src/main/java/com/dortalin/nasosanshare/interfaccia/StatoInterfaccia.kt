package com.dortalin.nasosanshare.interfaccia

import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.etichettaPriorita
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

// Se questo telefono e proprietario della rete, il server e lui stesso;
// altrimenti e il server attivo noto a Instradamento, se presente nel
// catalogo della rete.
/** serverAttualeTesto - il server della rete indicata: sempre 'nome codice' o 'nessuno'. */
fun serverAttualeTesto(idRete: String): String {
    val catalogo = RuoloServer.elencoDispositiviOrdinato(idRete)
    // This device goes first, so the homonym code also accounts for it when the catalog does not
    // list it.
    val conFallback = listOf(Identita.leggiNomeDispositivo() to Identita.leggiIdDispositivo()) +
        catalogo.map { it.nomeDispositivo to it.idDispositivo }
    val reteConosciuta = Reti.leggiRete(idRete)
    // An owner reports itself without asking Instradamento.
    if (reteConosciuta?.eProprietario == true) {
        return nomeServer(conFallback,
            Identita.leggiNomeDispositivo(), Identita.leggiIdDispositivo())
    }
    val server = Instradamento.leggiServerAttivo() ?: return "nessuno"
    // An active server outside this network's catalog is shown as "nessuno".
    val serverInCatalogo = catalogo.firstOrNull { it.idDispositivo == server.idDispositivo }
    return if (serverInCatalogo != null) {
        nomeServer(conFallback, serverInCatalogo.nomeDispositivo, serverInCatalogo.idDispositivo)
    } else "nessuno"
}

/** "passiva" se la rete e gestita da un server (questo telefono o uno altrui raggiungibile), altrimenti "attiva". */
fun modalitaTesto(idRete: String): String {
    // Passiva se proprietario, con ruolo server attivo
    // oppure con un server attivo raggiungibile.
    val reteConosciuta = Reti.leggiRete(idRete)
    // Any one condition is enough; short-circuit evaluation skips the later checks once one holds.
    val passiva = reteConosciuta?.eProprietario == true ||
        RuoloServer.eRuoloServerAttivo(idRete) ||
        Instradamento.serverAttivoRaggiungibile()
    return if (passiva) "passiva" else "attiva"
}

/** elencoDispositiviFuoriReteVisualizzati - peer fuori rete, escluso questo dispositivo, ordinati per id. */
fun elencoDispositiviFuoriReteVisualizzati(): List<DispositivoFuoriReteVisualizzato> {
    val mioId = Identita.leggiIdDispositivo()
    return RuoloServer.dispositiviFuoriReteElenco()
        .filter { it.id != mioId }
        .sortedBy { it.id }
        .map { dispositivo ->
            DispositivoFuoriReteVisualizzato(
                idDispositivo = dispositivo.id,
                nome = dispositivo.nome,
                indirizzo = dispositivo.indirizzo,
                nomeReteVisualizzato = dispositivo.nomeVisualizzatoRete
            )
        }
}

/** elencoDispositiviVisualizzati - catalogo locale della rete indicata con metadati pronti per la UI.
 *  Visibile solo chi ha un percorso disponibile ora. */
fun elencoDispositiviVisualizzati(idRete: String): List<DispositivoVisualizzato> {
    val catalogo = RuoloServer.elencoDispositiviOrdinato(idRete)
    // Computed once, outside the map, so every row carries the same server label.
    val serverAttuale = serverAttualeTesto(idRete)
    return catalogo.map { dispositivo ->
        val via = Instradamento.percorsoMigliore(dispositivo.idDispositivo)
        // Etichetta su una riga: IP + etichetta della priorita.
        val viaAttuale = via?.let {
            "${it.indirizzo.substringBefore(":")} - ${Discovery.etichettaPriorita(it.priorita)}" to it.priorita
        }
        DispositivoVisualizzato(
            idDispositivo = dispositivo.idDispositivo,
            nome = dispositivo.nomeDispositivo,
            viaAttuale = viaAttuale,
            serverAttuale = serverAttuale,
            daAggiornare = dispositivo.versioneProtocollo < Identita.protocolloVersione
        )
    }.filter { it.viaAttuale != null }
}

/** nomeServer(): etichetta visuale del server con codice di omonimia calcolato dagli altri dispositivi. */
private fun nomeServer(
    dispositivi: List<Pair<String, String>>,
    nomeServer: String,
    idServer: String
): String {
    val codice = codiceOmonimia(nomeServer, idServer, dispositivi)
    // An empty code means no homonym, so the bare name is shown.
    return if (codice.isNotEmpty()) "$nomeServer $codice" else nomeServer
}
