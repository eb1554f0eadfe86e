package com.dortalin.nasosanshare.discovery

import com.dortalin.nasosanshare.GestoreApp
import com.dortalin.nasosanshare.Strade
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invio e ricezione degli annunci (broadcast) della discovery.
 *
 * Ogni annuncio serializza in JSON l'identita del dispositivo, gli indirizzi
 * locali, l'eventuale rete attiva con i relativi metadati, le reti fisiche
 * scandite di recente, l'invito per una sonda mirata, la candidatura server e
 * gli stati relay.
 *
 * Invii best-effort: le eccezioni di socket vengono sempre inghiottite.
 */

/** Costruisce il contenuto UTF-8 di un annuncio. */
internal fun Discovery.costruisciMessaggioAnnuncio(
    sonda: Boolean = false,
    idReteInvito: String? = null
): ByteArray {
    val messaggio = JSONObject()
        .put("idDispositivo", Identita.leggiIdDispositivo())
        .put("nomeDispositivo", Identita.leggiNomeDispositivo())
        .put("porta", GestoreApp.portaTrasferimento)
        .put("protocolloVersione", Identita.protocolloVersione)
    if (sonda) messaggio.put("sonda", true)

    // Indirizzi di sessione del dispositivo, senza duplicati.
    contestoDiscovery?.let { contesto ->
        val indirizzi = Strade.elencoAttive(contesto)
            .map { it.indirizzoLocale }
            .distinct()
        if (indirizzi.isNotEmpty()) {
            val arrayIndirizzi = JSONArray()
            indirizzi.forEach { arrayIndirizzi.put(it) }
            messaggio.put("indirizziPropri", arrayIndirizzi)
        }
    }

    // Reti fisiche scandite di recente.
    val fisiche = retiFisicheScanditeRecenti()
    if (fisiche.isNotEmpty()) {
        val arrayFisiche = JSONArray()
        fisiche.forEach { arrayFisiche.put(it) }
        messaggio.put("retiFisicheScandite", arrayFisiche)
    }

    // Stato della rete sulla quale questo dispositivo sta operando (se c'e').
    fornisciInfoRete?.invoke()?.let { info ->
        messaggio.put("idRete", info.idRete)
            .put("nomeRete", info.nome)
            .put("reteRichiedePasswordIngresso", info.richiedePasswordIngresso)
            .put("versioneBlocchi", info.versioneBlocchi)
            .put("serverAttivo", info.serverAttivo)
        // La policy d'origine viene annunciata solo se ha una versione valida.
        val (policyOrigineLocale, versionePolicyOrigineLocale) = Reti.policyOrigineWire(info.idRete)
        if (versionePolicyOrigineLocale > 0) {
            messaggio
                .put("policyOrigine", policyOrigineLocale)
                .put("versionePolicyOrigine", versionePolicyOrigineLocale)
        }
    }

    // Invito automatico per un destinatario mirato dalla sonda.
    if (sonda && !idReteInvito.isNullOrEmpty()) {
        fornisciDatiInvito?.invoke(idReteInvito)?.let { invito ->
            messaggio
                .put("invitaSeNonMembro", true)
                .put("idRete", idReteInvito)
                .put("nomeRete", invito.nome)
                .put("reteRichiedePasswordIngresso", invito.richiedePasswordIngresso)
            invito.ipServerReale?.takeIf { it.isNotEmpty() }?.let { messaggio.put("ipServerReale", it) }
        }
    }

    // Candidatura server, se presente.
    fornisciCandidatura?.invoke()?.takeIf { it.first }?.let { candidatura ->
        messaggio
            .put("candidatoServer", true)
            .put("prioritaCandidatura", candidatura.second)
    }

    // Stati di eventuali trasferimenti relay gestiti da questo dispositivo.
    val statiRelay = fornisciStatiRelay?.invoke()
    if (!statiRelay.isNullOrEmpty()) {
        val array = JSONArray().apply {
            statiRelay.forEach { annuncio ->
                put(
                    JSONObject()
                        .put("idTrasferimento", annuncio.idTrasferimento)
                        .put("mittente", annuncio.mittente)
                        .put("destinatario", annuncio.destinatario)
                        .put("byteTrasferiti", annuncio.byteTrasferiti)
                )
            }
        }
        messaggio.put("statiRelay", array)
    }

    return messaggio.toString().toByteArray(Charsets.UTF_8)
}

/** Indirizzi di broadcast delle interfacce attive non di loopback. */
fun Discovery.indirizziBroadcastInterfacce(): List<InetAddress> {
    val indirizzi = mutableListOf<InetAddress>()
    try {
        val interfacce = NetworkInterface.getNetworkInterfaces()
        while (interfacce.hasMoreElements()) {
            val interfaccia = interfacce.nextElement()
            if (!interfaccia.isUp || interfaccia.isLoopback) continue
            for (indirizzoInterfaccia in interfaccia.interfaceAddresses) {
                indirizzoInterfaccia.broadcast?.let { indirizzi.add(it) }
            }
        }
    } catch (_: Exception) {
    }
    return indirizzi
}

/** Annuncia in broadcast la promozione di un dispositivo a server della rete. */
fun Discovery.inviaAnnuncioPromozioneServer(
    idRete: String,
    idDispositivoPromosso: String,
    nomeDispositivoPromosso: String
) {
    val socket = socketAnnuncio ?: return
    try {
        val messaggio = JSONObject()
            .put("tipo", "promozioneServer")
            .put("idRete", idRete)
            .put("idDispositivo", idDispositivoPromosso)
            .put("nomeDispositivo", nomeDispositivoPromosso)
            .put("porta", GestoreApp.portaTrasferimento)
        // Prova di appartenenza alla rete se e' disponibile la chiave di pairing.
        fornisciChiavePairing?.invoke(idRete)?.let { chiave ->
            if (chiave.isNotEmpty()) {
                messaggio.put(
                    "provaPromozione",
                    Sicurezza.provaAppartenenzaTesto("$idRete|$idDispositivoPromosso", chiave)
                )
            }
        }
        val bytes = messaggio.toString().toByteArray(Charsets.UTF_8)
        for (indirizzo in indirizziBroadcastInterfacce()) {
            socket.send(DatagramPacket(bytes, bytes.size, indirizzo, portaDiscovery))
        }
    } catch (_: Exception) {
    }
}

/** Annuncia in broadcast l'eliminazione di una rete. */
internal fun Discovery.inviaReteEliminata(idRete: String) {
    val socket = socketAnnuncio ?: return
    if (idRete.isBlank()) return
    try {
        val messaggio = JSONObject()
            .put("tipo", "reteEliminata")
            .put("idRete", idRete)
            .put("idDispositivo", Identita.leggiIdDispositivo())
            .toString()
            .toByteArray(Charsets.UTF_8)
        for (indirizzo in indirizziBroadcastInterfacce()) {
            socket.send(DatagramPacket(messaggio, messaggio.size, indirizzo, portaDiscovery))
        }
    } catch (_: Exception) {
    }
}

/** Avvia il thread che invia periodicamente gli annunci. */
fun Discovery.avviaAnnuncio() {
    threadAnnuncio = Thread {
        try {
            val socket = DatagramSocket().apply { broadcast = true }
            socketAnnuncio = socket

            fun inviaBroadcast(bytes: ByteArray) {
                for (indirizzo in indirizziBroadcastInterfacce()) {
                    try {
                        socket.send(DatagramPacket(bytes, bytes.size, indirizzo, portaDiscovery))
                    } catch (_: Exception) {
                    }
                }
            }

            // Burst iniziale di annunci ravvicinati all'avvio.
            var ripetizioneBurst = 0
            while (attivo && ripetizioneBurst < ripetizioniAnnuncioAvvio) {
                val contenuto = costruisciMessaggioAnnuncio()
                inviaBroadcast(contenuto)
                ripetizioneBurst += 1
                if (attivo && ripetizioneBurst < ripetizioniAnnuncioAvvio) {
                    Thread.sleep(spaziaturaAnnuncioAvvioMillis)
                }
            }

            // Regime: intervallo attivo se si cercano peer o ci sono invii
            // sospesi, altrimenti intervallo passivo.
            while (attivo) {
                val cercaAttivamente = fornisciDeveCercareAttivamente?.invoke() == true
                val haInviSospesi = fornisciInviiSospesi?.invoke() == true
                inviaBroadcast(costruisciMessaggioAnnuncio())
                Thread.sleep(
                    if (cercaAttivamente || haInviSospesi) intervalloAnnuncioMillis
                    else intervalloAnnuncioPassivoMillis
                )
            }
        } catch (_: Exception) {
            // Annuncio fermato o rete non disponibile.
        }
    }
    threadAnnuncio?.isDaemon = true
    threadAnnuncio?.start()
}

/** Avvia il thread che ascolta gli annunci degli altri dispositivi. */
fun Discovery.avviaAscolto() {
    threadAscolto = Thread {
        try {
            val socket = DatagramSocket(portaDiscovery)
            socketAscolto = socket
            val buffer = ByteArray(dimensioneBufferAscoltoByte)
            while (attivo) {
                val pacchetto = DatagramPacket(buffer, buffer.size)
                try {
                    // Bloccante finche' non arriva un pacchetto.
                    socket.receive(pacchetto)
                } catch (_: InterruptedException) {
                    break // thread di ascolto fermato: esce senza loggare
                } catch (e: Exception) {
                    // Un errore del socket termina l'ascolto.
                    LogDiagnostico.registraEvento(
                        "Discovery",
                        "avviaAscolto",
                        LogDiagnostico.Esito.ERRORE,
                        "ascolto discovery non disponibile sulla porta ${portaDiscovery}: ${e.message ?: "errore socket"}"
                    )
                    break
                }
                try {
                    val messaggio = String(pacchetto.data, 0, pacchetto.length)
                    val json = JSONObject(messaggio)
                    // Promozione server esplicita: non confluisce nell'elenco dispositivi.
                    if (json.optString("tipo") == "promozioneServer") {
                        gestisciMessaggioPromozione(json, pacchetto)
                        continue
                    }
                    // Esito di un invito: affidato a DiscoveryInvito.
                    if (json.optString("tipo") == "esitoInvito") {
                        val ipEsito = pacchetto.address.hostAddress ?: continue
                        DiscoveryInvito.gestisciEsitoInvitoRicevuto(json, ipEsito)
                        continue
                    }
                    // Una rete e' stata eliminata: viene notificata al chiamante
                    // solo se l'evento non risale a questo stesso dispositivo.
                    if (json.optString("tipo") == "reteEliminata") {
                        val idReteEliminata = json.optString("idRete")
                        val idMittenteEliminazione = json.optString("idDispositivo")
                        if (idReteEliminata.isNotBlank() && idMittenteEliminazione != Identita.leggiIdDispositivo()) {
                            alReteEliminata?.invoke(idReteEliminata, idMittenteEliminazione)
                        }
                        continue
                    }
                    val idDispositivo = json.getString("idDispositivo")
                    if (idDispositivo == Identita.leggiIdDispositivo()) continue

                    val indirizzo = pacchetto.address.hostAddress ?: continue
                    val nome = json.optString("nomeDispositivo", idDispositivo)
                    val porta = json.optInt("porta", portaDiscovery)
                    val priorita = classificaPriorita(indirizzo)
                    val ultimoVisto = System.currentTimeMillis()
                    val idReteAnnunciata = if (json.has("idRete")) json.getString("idRete") else null
                    val nomeReteAnnunciata = if (json.has("nomeRete")) json.getString("nomeRete") else null
                    val reteRichiedePasswordIngresso =
                        json.optBoolean("reteRichiedePasswordIngresso", false)
                    // Candidatura server annunciata dal peer.
                    val candidatoServerAnnunciato = json.optBoolean("candidatoServer", false)
                    val prioritaCandidaturaAnnunciata = json.optInt("prioritaCandidatura", Int.MAX_VALUE)
                    // Stato server del peer (serverAttivo codificato nell'annuncio).
                    val serverAttivoAnnunciato = json.optBoolean("serverAttivo", false)
                    val indirizziPropriAnnunciati = if (!json.has("indirizziPropri")) {
                        emptyList()
                    } else {
                        val arrayIndirizziPropri = json.getJSONArray("indirizziPropri")
                        (0 until arrayIndirizziPropri.length()).map { arrayIndirizziPropri.getString(it) }
                    }
                    val protocolloVersione = json.optInt(
                        "protocolloVersione",
                        1
                    )
                    val retiFisicheAnnunciate = if (!json.has("retiFisicheScandite")) {
                        emptyList()
                    } else {
                        val arrayRetiFisiche = json.getJSONArray("retiFisicheScandite")
                        (0 until arrayRetiFisiche.length()).map { arrayRetiFisiche.getString(it) }
                    }

                    val dispositivo = Discovery.DispositivoTrovato(
                        idDispositivo,
                        nome,
                        indirizzo,
                        porta,
                        priorita,
                        ultimoVisto,
                        idReteAnnunciata,
                        nomeReteAnnunciata,
                        reteRichiedePasswordIngresso,
                        candidatoServerAnnunciato,
                        prioritaCandidaturaAnnunciata,
                        serverAttivoAnnunciato,
                        indirizziPropriAnnunciati,
                        protocolloVersione,
                        retiFisicheAnnunciate
                    )
                    elencoDispositiviTrovati[idDispositivo] = dispositivo
                    callbackTrovato?.invoke(dispositivo)
                    fondiRetiFisicheScandite(dispositivo.retiFisicheScandite)
                    // Sonda: se siamo membri della rete annunciata rispondiamo in
                    // unicast, altrimenti si gestisce l'eventuale invito.
                    if (json.optBoolean("sonda", false)) {
                        if (idReteAnnunciata != null && eMembroRete?.invoke(idReteAnnunciata) == true) {
                            rispondiSeStessaRete(idReteAnnunciata, indirizzo)
                        } else if (json.optBoolean("invitaSeNonMembro", false)) {
                            DiscoveryInvito.gestisciInvitoRicevuto(json, indirizzo)
                        }
                    }
                    // Versione dei blocchi annunciata per la rete del peer, notificata al client.
                    if (idReteAnnunciata != null && json.has("versioneBlocchi")) {
                        alVersioneBlocchiAnnunciata?.invoke(
                            idReteAnnunciata,
                            json.optInt("versioneBlocchi", 0),
                            indirizzo
                        )
                    }
                    // Adozione della policy d'origine annunciata dal peer.
                    if (json.has("versionePolicyOrigine")) {
                        val nomeReteAnnunciata = if (json.has("nomeRete")) json.optString("nomeRete") else null
                        val policyOrigine = json.optInt("policyOrigine", 0)
                        val versionePolicyOrigine = json.optInt("versionePolicyOrigine", 0)
                        Reti.adottaPolicyOrigineAnnuncio(idReteAnnunciata, nomeReteAnnunciata, policyOrigine, versionePolicyOrigine)
                    }
                    // Stati relay annunciati dal peer, notificati al client.
                    if (json.has("statiRelay")) {
                        val arrayRelay = json.getJSONArray("statiRelay")
                        val statiRelay = (0 until arrayRelay.length()).map { indice ->
                            val annuncio = arrayRelay.getJSONObject(indice)
                            Discovery.StatoRelayAnnunciato(
                                annuncio.getString("idTrasferimento"),
                                annuncio.getString("mittente"),
                                annuncio.getString("destinatario"),
                                annuncio.optLong("byteTrasferiti", 0)
                            )
                        }
                        if (statiRelay.isNotEmpty()) {
                            alStatiRelayRicevuti?.invoke(statiRelay)
                        }
                    }
                } catch (_: Exception) {
                    // Pacchetto non valido.
                }
            }
        } catch (_: InterruptedException) {
            // thread di ascolto fermato: esce senza loggare
        } catch (e: Exception) {
            LogDiagnostico.registraEvento(
                "Discovery",
                "avviaAscolto",
                LogDiagnostico.Esito.ERRORE,
                "ascolto discovery non disponibile sulla porta ${portaDiscovery}: ${e.message ?: "errore socket"}"
            )
        }
    }
    threadAscolto?.isDaemon = true
    threadAscolto?.start()
}

/**
 * Elabora un annuncio "promozioneServer" ricevuto: lo verifica e lo notifica al
 * client tramite il callback dedicato. Privato: usato solo dal loop di ascolto.
 */
private fun Discovery.gestisciMessaggioPromozione(json: JSONObject, pacchetto: DatagramPacket) {
    val indirizzo = pacchetto.address.hostAddress ?: return
    val promozione = Discovery.AnnuncioPromozioneServer(
        json.optString("idRete"),
        json.optString("idDispositivo"),
        json.optString("nomeDispositivo"),
        indirizzo,
        json.optInt("porta", portaDiscovery)
    )
    if (promozione.idRete.isBlank() || promozione.idDispositivo.isBlank()) return
    // Se la chiave di rete locale e' disponibile, la prova di appartenenza alla rete
    // e' obbligatoria e deve combaciare; una prova senza chiave locale viene scartata.
    val prova = json.optString("provaPromozione")
    val chiave = fornisciChiavePairing?.invoke(promozione.idRete)
    val chiaveDisponibile = chiave != null && chiave.isNotEmpty()
    if (prova.isNotEmpty() || chiaveDisponibile) {
        val valida = chiave != null && chiave.isNotEmpty() && prova.isNotEmpty() &&
            Sicurezza.verificaProvaAppartenenzaTesto("${promozione.idRete}|${promozione.idDispositivo}", chiave, prova)
        if (!valida) {
            LogDiagnostico.registraEvento(
                "Discovery",
                "gestisciMessaggioPromozione",
                LogDiagnostico.Esito.ERRORE,
                "promozione server con prova appartenenza mancante o non valida, scartata"
            )
            return
        }
    }
    alPromozioneServer?.invoke(promozione)
}

/** Invia subito un annuncio in broadcast. */
fun Discovery.cercaAltreReti() {
    val socket = socketAnnuncio ?: return
    try {
        // Invio immediato di un annuncio fresco: non aspetta il ciclo periodico.
        val contenuto = costruisciMessaggioAnnuncio()
        for (indirizzo in indirizziBroadcastInterfacce()) {
            socket.send(DatagramPacket(contenuto, contenuto.size, indirizzo, portaDiscovery))
        }
    } catch (_: Exception) {
    }
}

/**
 * Ricerca immediata: invio di un annuncio sonda in broadcast, piu sonde
 * unicast verso i candidati forniti.
 */
fun Discovery.ricercaImmediata() {
    val socket = socketAnnuncio
    if (socket != null) {
        try {
            val annuncioFresco = costruisciMessaggioAnnuncio(sonda = true)
            for (broadcast in indirizziBroadcastInterfacce()) {
                socket.send(
                    DatagramPacket(
                        annuncioFresco,
                        annuncioFresco.size,
                        broadcast,
                        portaDiscovery
                    )
                )
            }
        } catch (_: Exception) {
            // Invio best-effort.
        }
    }

    try {
        fornisciCandidatiSondaggio?.invoke()?.forEach { candidato ->
            val indirizzo = candidato.substringBeforeLast(":")
            inviaAnnuncioUnicast(indirizzo, true)
        }
    } catch (_: Exception) {
        // Sonda mirata best-effort.
    }
}
