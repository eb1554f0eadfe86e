package com.dortalin.nasosanshare

import android.content.Context
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.DiscoveryInvito
import com.dortalin.nasosanshare.discovery.avviaScansioneIncrementale
import com.dortalin.nasosanshare.discovery.classificaPriorita
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

/**
 * Orchestra la discovery LAN: avvia il servizio UDP e applica le sue scoperte.
 */
object GestoreAppDiscovery {

    /** @param contesto Contesto per il servizio locale di rete */
    fun avviaDiscovery(contesto: Context) {
        Discovery.fornisciInfoRete = {
            Reti.leggiReteAttiva()?.let { rete ->
                // La versione blocchi si annuncia solo da proprietario o con ruolo server attivo.
                val eProprietario = rete.eProprietario || RuoloServer.eRuoloServerAttivo(rete.idRete)
                Discovery.InfoReteAnnuncio(
                    idRete = rete.idRete,
                    nome = rete.nome,
                    richiedePasswordIngresso = !Reti.eIngressoLibero(rete.idRete),
                    versioneBlocchi = if (eProprietario) rete.versioneBlocchi else 0,
                    serverAttivo = eProprietario
                )
            }
        }
        // Candidatura server: solo se la modalità candidato è attiva, con la sua priorità.
        Discovery.fornisciCandidatura = {
            if (Impostazioni.eCandidaturaServer()) {
                true to Impostazioni.leggiPrioritaCandidaturaServer().valore
            } else false to Int.MAX_VALUE
        }
        Discovery.fornisciChiavePairing = { idRete -> Reti.chiavePairingRete(idRete) }
        // Promozione server: qualcuno annuncia un nuovo server per la rete attiva.
        // Un membro lo adotta; un proprietario segnala il conflitto.
        Discovery.alPromozioneServer = { annuncio ->
            val rete = Reti.leggiReteAttiva()
            if (rete != null && rete.idRete == annuncio.idRete) {
                if (!rete.eProprietario) {
                    // Membro: adottiamo il nuovo server come proprietario conosciuto.
                    Reti.aggiornaProprietarioConosciuto(annuncio.idRete, annuncio.idDispositivo)
                    Instradamento.registraServerTrovato(annuncio.idDispositivo, "${annuncio.indirizzoIp}:${annuncio.porta}")
                    Instradamento.impostaServerAttivo(annuncio.idDispositivo)
                    Instradamento.segnalaAnnuncioServerAttivo()
                } else if (annuncio.idDispositivo != Identita.leggiIdDispositivo()) {
                    // Conflitto server: due proprietari per la stessa rete.
                    RuoloServer.segnalaConflittoServer(annuncio.idRete, listOf(Identita.leggiIdDispositivo(), annuncio.idDispositivo))
                }
            }
        }
        // Scambio degli stati dei trasferimenti relay tra i peer.
        Discovery.fornisciStatiRelay = {
            Instradamento.elencoStatiRelay().map { s ->
                Discovery.StatoRelayAnnunciato(s.idTrasferimento, s.mittente, s.destinatario, s.byteTrasferiti)
            }
        }
        Discovery.alStatiRelayRicevuti = { remoti ->
            Instradamento.fondiStatiRelay(remoti.map { s ->
                Instradamento.StatoTrasferimentoRelay(s.idTrasferimento, s.mittente, s.destinatario, s.byteTrasferiti)
            })
        }
        // Indirizzi storici dei dispositivi catalogati per la rete, da sondare attivamente.
        Discovery.fornisciIndirizziStorici = { idRete ->
            RuoloServer.elencoDispositivi(idRete).flatMap { it.indirizzi }
        }
        Discovery.eMembroRete = { idRete -> Reti.leggiRete(idRete) != null }
        // Eliminazione rete annunciata: solo un membro non proprietario la segue, e solo se
        // l'annuncio viene dal proprietario conosciuto.
        Discovery.alReteEliminata = { idRete, idMittente ->
            Reti.leggiRete(idRete)?.let { rete ->
                if (!rete.eProprietario && rete.idProprietarioConosciuto == idMittente) {
                    Reti.uscitaRete(idRete)
                }
            }
            Unit
        }
        // Candidati indirizzo già noti all'instradamento, da sondare.
        Discovery.fornisciCandidatiSondaggio = { Instradamento.candidatiSondaggioIndirizziNoti() }
        // La ricerca attiva serve solo se non siamo server e non abbiamo un server raggiungibile.
        Discovery.fornisciDeveCercareAttivamente = {
            val idRete = Reti.leggiIdReteAttiva()
            // Proprietario (anche promosso) o server attivo raggiungibile -> niente scansione.
            val servita = (idRete != null && RuoloServer.eRuoloServerAttivo(idRete)) ||
                Instradamento.serverAttivoRaggiungibile()
            !servita
        }
        // Ci sono invii sospesi in attesa.
        Discovery.fornisciInviiSospesi = { CodaInviiSospesi.elencoTuttiInAttesa().isNotEmpty() }
        // L'IP del server a cui siamo agganciati, solo da membro (non server) con server
        // raggiungibile; accettato solo se ha la forma di un IPv4.
        Discovery.fornisciIpServerAgganciato = {
            val idRete = Reti.leggiIdReteAttiva()
            val abbandona = idRete == null || RuoloServer.eRuoloServerAttivo(idRete) ||
                !Instradamento.serverAttivoRaggiungibile()
            if (abbandona) null else (Instradamento.leggiServerAttivo()?.indirizzo
                ?.substringBeforeLast(':', "") ?: "")
                .takeIf { it.isNotEmpty() && it.count { c -> c == '.' } == 3 && it.all { c -> c.isDigit() || c == '.' } }
        }
        // Invito alla rete: nome rete + se serve password d'ingresso.
        Discovery.fornisciDatiInvito = { idRete ->
            Reti.leggiRete(idRete)?.let { r ->
                // Da membro non proprietario si aggiunge l'IP del proprietario conosciuto, se ha un percorso.
                val ip = if (!r.eProprietario) {
                    r.idProprietarioConosciuto?.let { Instradamento.percorsoMigliore(it) }?.indirizzo?.substringBefore(":")
                } else null
                Discovery.DatiInvitoRete(r.nome, !Reti.eIngressoLibero(idRete), ip)
            }
        }
        // Versione blocchi annunciata più recente della nostra: da membro non proprietario
        // si richiede la lista all'annunciante, in un thread daemon.
        Discovery.alVersioneBlocchiAnnunciata = { idRete, versione, ipAnnunciante ->
            val rete = Reti.leggiRete(idRete)
            if (rete != null && !rete.eProprietario && rete.versioneBlocchi < versione) {
                val t = Thread {
                    GestoreIngressoRete.richiediListaBlocchi(ipAnnunciante, idRete)?.let { risposta ->
                        Reti.impostaBlocchiRicevuti(idRete, risposta.elenco, risposta.versione)
                    }
                }
                t.isDaemon = true
                t.start()
            }
        }
        // Inviti ed esiti ricevuti vengono pubblicati verso la UI tramite StatoInvito.
        DiscoveryInvito.alInvitoRicevuto = { dettaglio -> StatoInvito.pubblicaInvitoRicevuto(dettaglio) }
        DiscoveryInvito.alEsitoInvitoRicevuto = { esito, ip -> StatoInvito.pubblicaEsitoInvito(esito, ip) }
        Discovery.avvia(contesto) { trovato ->
            // Ogni annuncio registra un percorso verso quel peer.
            Instradamento.registraPercorso(trovato.idDispositivo, "${trovato.indirizzoIp}:${trovato.porta}", trovato.priorita)
            val reteLocale = Reti.reteMembroPerAnnuncio(trovato.idReteAnnunciata, trovato.nomeReteAnnunciata)
            val idReteMembro = reteLocale?.idRete
            // Registra anche i percorsi verso le altre interfacce del peer.
            for (indirizzo in trovato.indirizziPropri) {
                if (indirizzo == trovato.indirizzoIp) continue
                val secondario = "$indirizzo:${trovato.porta}"
                Instradamento.registraPercorso(
                    trovato.idDispositivo,
                    secondario,
                    Discovery.classificaPriorita(indirizzo)
                )
                if (idReteMembro != null) RuoloServer.registraDispositivo(idReteMembro, trovato.idDispositivo, trovato.nomeDispositivo, secondario, trovato.versioneProtocollo)
            }
            Discovery.aggiornaConteggioServerRaggiungibili(Instradamento.numeroPercorsiDiretti())
            if (idReteMembro != null) RuoloServer.registraDispositivo(idReteMembro, trovato.idDispositivo, trovato.nomeDispositivo, "${trovato.indirizzoIp}:${trovato.porta}", trovato.versioneProtocollo)
            else if (trovato.idDispositivo != Identita.leggiIdDispositivo() && trovato.idReteAnnunciata != null && trovato.nomeReteAnnunciata != null) {
                RuoloServer.registraDispositivoFuoriRete(trovato.idDispositivo, trovato.nomeDispositivo, trovato.indirizzoIp, trovato.idReteAnnunciata, trovato.nomeReteAnnunciata)
            }

            // Fast-path: un server attivo che annuncia la nostra rete attiva viene adottato subito.
            val idReteAttiva = Reti.leggiIdReteAttiva()
            // Diagnostica dell'annuncio di server attivo.
            if (trovato.serverAttivo) {
                val idRete = trovato.idReteAnnunciata
                val eProp = reteLocale?.eProprietario
                LogDiagnostico.registraEvento(
                    "GestoreAppDiscovery", "annuncioServerAttivo", LogDiagnostico.Esito.OK,
                    "da=${trovato.idDispositivo} idReteAnnunciata=$idRete reteMembro=$idReteMembro " +
                        "idReteAttiva=$idReteAttiva eProprietarioMembro=$eProp " +
                        "eNoi=${trovato.idDispositivo == Identita.leggiIdDispositivo()}"
                )
            }
            if (trovato.serverAttivo && reteLocale != null && idReteMembro == idReteAttiva &&
                trovato.idDispositivo != Identita.leggiIdDispositivo()) {
                if (!reteLocale.eProprietario) {
                    // Membro: adotta il server e marcalo attivo.
                    Reti.aggiornaProprietarioConosciuto(idReteMembro!!, trovato.idDispositivo)
                    Instradamento.registraServerTrovato(trovato.idDispositivo, "${trovato.indirizzoIp}:${trovato.porta}")
                    Instradamento.impostaServerAttivo(trovato.idDispositivo)
                    Instradamento.segnalaAnnuncioServerAttivo()
                    LogDiagnostico.registraEvento("GestoreAppDiscovery", "fastPathServerAdottato", LogDiagnostico.Esito.OK,
                        "server=${trovato.idDispositivo} rete=$idReteMembro via=${trovato.indirizzoIp}:${trovato.porta} (membro non proprietario)")
                } else {
                    // Proprietario: abbandoniamo la proprietà e ci agganciamo al server annunciato.
                    Reti.abbandonaProprieta(idReteMembro!!, trovato.idDispositivo)
                    Instradamento.registraServerTrovato(trovato.idDispositivo, "${trovato.indirizzoIp}:${trovato.porta}")
                    Instradamento.impostaServerAttivo(trovato.idDispositivo)
                    Instradamento.segnalaAnnuncioServerAttivo()
                    LogDiagnostico.registraEvento("GestoreAppDiscovery", "fastPathServerAdottato", LogDiagnostico.Esito.OK,
                        "server=${trovato.idDispositivo} rete=$idReteMembro via=${trovato.indirizzoIp}:${trovato.porta} (eravamo autopromossi, ci abbassiamo)")
                }
            }
            // Registra la rete annunciata che non conosciamo (ingresso).
            val idReteAnnunciata = trovato.idReteAnnunciata
            val nomeReteAnnunciata = trovato.nomeReteAnnunciata
            val reteAttiva = Reti.leggiReteAttiva()
            val annuncioDellaNostraRete =
                reteAttiva != null && nomeReteAnnunciata != null &&
                    (reteAttiva.idRete == idReteAnnunciata ||
                        reteAttiva.nome.equals(nomeReteAnnunciata, ignoreCase = true))
            if (idReteAnnunciata != null && nomeReteAnnunciata != null) {
                if (Reti.leggiRete(idReteAnnunciata) == null && !annuncioDellaNostraRete) {
                    RuoloServer.registraReteScoperta(idReteAnnunciata, nomeReteAnnunciata, trovato.reteRichiedePasswordIngresso, trovato.indirizzoIp, trovato.indirizziPropri)
                }
            }
        }
        // Avvia la scansione incrementale degli indirizzi.
        Discovery.avviaScansioneIncrementale()
    }
}
