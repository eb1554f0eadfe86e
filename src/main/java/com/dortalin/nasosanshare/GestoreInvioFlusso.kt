package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.aggiornamento.AggiornamentoWindows
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.instradamento.ViaMigliore
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import com.dortalin.nasosanshare.trasferimento.inviaFile
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Base64

/**
 * Invio dei file sui flussi di un socket già connesso.
 */
object GestoreInvioFlusso {

    /**
     * Esegue l'invio vero e proprio sui flussi di un socket già connesso:
     * esegue l'handshake identità+chiave (versionato e con controllo di
     * compatibilità), poi itera i file del sottoinsieme.
     *
     * Su interruzione per cambio di via restituisce la coda non ancora
     * inviata (il file interrotto compreso) perché il chiamante possa
     * reinstradarla sulla via migliore.
     *
     * Il socket, se fornito, passa a timeout di lettura infinito
     * all'inizio dell'invio dati.
     */
    fun eseguiInvioSuFlussi(
        idRete: String,
        idMittente: String,
        nomeMittente: String,
        idDestinatario: String,
        file: List<Trasferimento.FileTrasferimento>,
        idSessione: String,
        percorso: Instradamento.PercorsoDispositivo,
        ingresso: InputStream,
        uscita: OutputStream,
        socket: Socket? = null,
    ): GestoreInvio.RisultatoConnessione { return try {
        // Ogni eccezione diventa `Fallito(IRRAGGIUNGIBILE)` (vedi catch in fondo).
        // Handshake versionato: identità + chiave pubblica effimera di sessione.
        // Il destinatario risponde con la propria. Si annuncia anche
        // `versioneMinimaProtocollo`: il remoto verifica la nostra compatibilità.
        val effimero = Sicurezza.generaCoppiaChiavi()
        val (polOrigine, polVersione) = Reti.policyOrigineWire(idRete)
        ProtocolloTrasporto.scriviRiga(
            uscita, JSONObject()
                .put("idRete", idRete)
                .put("idMittente", idMittente)
                .put("nomeMittente", nomeMittente)
                .put("chiavePubblica", ProtocolloTrasporto.codificaChiavePubblica(effimero.public))
                .put("versioneMinimaProtocollo", Identita.versioneMinimaProtocollo)
                .put("protocolloVersione", Identita.protocolloVersione)
                .put("policyOrigine", polOrigine).put("versionePolicyOrigine", polVersione)
        )
        val infoRemoto = ProtocolloTrasporto.leggiRiga(ingresso)
            ?: return GestoreInvio.RisultatoConnessione.Fallito(GestoreInvio.EsitoInvio.IRRAGGIUNGIBILE)
        val chiaveRemota = ProtocolloTrasporto.decodificaChiavePubblica(
            infoRemoto.getString("chiavePubblica")
        )
        // Si adotta la policy d'origine annunciata dal remoto, se presente.
        if (infoRemoto.optInt("versionePolicyOrigine", 0) > 0) {
            Reti.adottaPolicyOrigineWire(idRete, infoRemoto.optInt("policyOrigine", 0), infoRemoto.optInt("versionePolicyOrigine", 0))
        }
        val protocolloRemoto = infoRemoto.optInt("protocolloVersione", 1)
        val versioneProtocollo = minOf(Identita.protocolloVersione, protocolloRemoto)
        // Si registra la versione di protocollo annunciata dal remoto.
        infoRemoto.optString("idDestinatario").let { if (it.isNotEmpty()) RuoloServer.aggiornaVersioneProtocollo(it, protocolloRemoto) }
        if (!Identita.eCompatibileProtocollo(infoRemoto.optInt("versioneMinimaProtocollo", 0))) {
            // Siamo noi a non soddisfare il minimo del destinatario: rifiuto
            // esplicito e offerta di aggiornamento verso il suo host.
            LogDiagnostico.registraEvento("GestoreInvio", "handshake", LogDiagnostico.Esito.ERRORE, "destinatario non aggiornato (versioneMinimaProtocollo)")
            ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("passo", "rifiuto").put("motivo", "aggiornamento richiesto"))
            AggiornamentoWindows.offriAggiornamento(percorso.indirizzo.substringBeforeLast(':'))
            return GestoreInvio.RisultatoConnessione.Fallito(GestoreInvio.EsitoInvio.RIFIUTATO)
        }
        // Conferma della chiave legata alla chiave di pairing della rete:
        // una chiave errata fa fallire la verifica dell'altro lato.
        val segreto = Sicurezza.calcolaSegretoCondiviso(effimero.private, chiaveRemota)
        val conferma = Sicurezza.calcolaConfermaChiave(segreto, Reti.chiavePairingRete(idRete))
        ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("conferma", Base64.getEncoder().encodeToString(conferma)))
        val chiave = if (versioneProtocollo >= 2) Sicurezza.derivaChiaveSessione(segreto) else segreto
        val ack = ProtocolloTrasporto.leggiRiga(ingresso)
            ?: return GestoreInvio.RisultatoConnessione.Fallito(GestoreInvio.EsitoInvio.IRRAGGIUNGIBILE)
        // Rifiuto esplicito del destinatario → si ferma il batch.
        if (ack.optString("passo") == "rifiuto") {
            LogDiagnostico.registraEvento("GestoreInvio", "handshake", LogDiagnostico.Esito.ERRORE, ack.optString("motivo", "rifiutato"))
            return GestoreInvio.RisultatoConnessione.Fallito(GestoreInvio.EsitoInvio.RIFIUTATO)
        }

        // Annuncia al destinatario la sessione e l'elenco dei file.
        val recapito = JSONObject()
            .put("idSessione", idSessione)
            .put("idBatch", idSessione)
            .put("file", ProtocolloTrasporto.codificaFile(file))
        ProtocolloTrasporto.scriviRiga(uscita, recapito)

        // Handshake fatto: da qui si scrivono dati grossi, quindi si alza
        // il timeout di lettura a infinito.
        if (socket != null) {
            try { socket.soTimeout = 0 } catch (_: Exception) {}
        }

        val controlliViaMiglioreAttivi = Impostazioni.eControlliViaMiglioreAttivi()
        // Ultime due velocità misurate (KB/s) per file
        var ultimaVelocita: Double? = null
        var penultimaVelocita: Double? = null

        for (i in file.indices) {
            // Interruzione volontaria per cambio di via: se abbiamo già
            // spedito qualcosa e la via corrente è relay, sta rallentando o
            // ha superato la soglia di eventi, e il percorso migliore è ora
            // un altro, si taglia la coda rimasta e la si restituisce al
            // chiamante perché la reinstradi.
            if (
                controlliViaMiglioreAttivi && i > 0 &&
                (percorso.priorita > 0 ||
                    (ultimaVelocita != null && penultimaVelocita != null &&
                        ultimaVelocita < penultimaVelocita) ||
                    ViaMigliore.eSogliaEventiRaggiunta(idDestinatario))
            ) {
                val ottima = Instradamento.percorsoMigliore(idDestinatario)
                if (ottima != null &&
                    (ottima.priorita < percorso.priorita || ottima.indirizzo != percorso.indirizzo)) {
                    ViaMigliore.azzeraEventi(idDestinatario)
                    return GestoreInvio.RisultatoConnessione.Interrotto(file.subList(i, file.size), ottima)
                }
            }

            val inizioFileMs = System.currentTimeMillis()
            // Campioni del monitoraggio per periodo, azzerati a ogni file
            var bytePeriodo = 0L             // byte accumulati nel periodo corrente
            var periodoInizioMs = inizioFileMs

            StatoInvio.iniziaFileInBatch(idSessione, file[i].percorsoRelativo, file[i].dimensione)
            try {
                val segnalaBlocco: (Long) -> Unit = { bytes -> StatoInvio.segnalaBlocco(idSessione, bytes) }
                // Si campiona la velocità media del periodo ogni 60 s; se la
                // via diretta risulta pesantemente rallentata si registra un
                // evento.
                val riportaBlocco: ((Int) -> Unit)? = if (!controlliViaMiglioreAttivi) null else { bytesLetti ->
                    bytePeriodo += bytesLetti
                    val adessoPeriodo = System.currentTimeMillis()
                    if (adessoPeriodo - periodoInizioMs >= 60_000L) {
                        val mediaKBs = (bytePeriodo / 1024.0) / ((adessoPeriodo - periodoInizioMs) / 1000.0)
                        bytePeriodo = 0L
                        periodoInizioMs = System.currentTimeMillis()
                        if (percorso.priorita <= 0 &&
                            ViaMigliore.eRallentamentoPesante(percorso.priorita, mediaKBs)) {
                            ViaMigliore.registraEvento(idDestinatario)
                        }
                    }
                }
                Trasferimento.inviaFile(file[i], uscita, chiave,
                    alProgresso = segnalaBlocco, valutaCambioVia = riportaBlocco)
            } catch (e: Trasferimento.CambioViaRichiestoEccezione) {
                // Cambio di via richiesto durante l'invio del file: si
                // restituisce la coda non ancora inviata, file corrente compreso.
                ViaMigliore.azzeraEventi(idDestinatario)
                return GestoreInvio.RisultatoConnessione.Interrotto(file.subList(i, file.size), percorso)
            }
            // Annullato: si esce senza attendere ack che il ricevente, fermo sui dati, non manda.
            if (Trasferimento.eAnnullato()) throw Trasferimento.InterruzioneTrasferimentoEccezione()
            if (file[i].stato == Trasferimento.StatoFile.COMPLETATO) {
                // Conferma di consegna: il mittente aspetta l'ACK del ricevente
                // per questo file; senza ACK valido il file è considerato fallito.
                val ack = ProtocolloTrasporto.leggiRiga(ingresso)
                if (ack != null && ack.optString("percorsoRelativo") == file[i].percorsoRelativo && ack.optBoolean("ricevuto", false)) {
                    // Esito di pubblicazione assente ⇒ null (non accertabile).
                    file[i].pubblicatoConfermato = if (ack.has("pubblicato")) ack.getBoolean("pubblicato") else null
                } else {
                    LogDiagnostico.registraEvento("GestoreInvio", "eseguiInvioSuFlussi", LogDiagnostico.Esito.ERRORE, "nessun ack di consegna per ${file[i].percorsoRelativo} (via non verificata end-to-end)")
                    file[i].stato = Trasferimento.StatoFile.FALLITO
                }
            }
            if (file[i].stato == Trasferimento.StatoFile.COMPLETATO) StatoInvio.segnalaFileConclusoInBatch(file[i].percorsoLocale)

            // Aggiorna il baseline di prestazioni con la velocità misurata.
            if (controlliViaMiglioreAttivi) {
                val durataFileMs = System.currentTimeMillis() - inizioFileMs
                if (durataFileMs >= 500) {
                    val velocitaKBs = (file[i].dimensione / 1024.0) / (durataFileMs / 1000.0)
                    ViaMigliore.registraCampione(percorso.priorita, velocitaKBs)
                    penultimaVelocita = ultimaVelocita
                    ultimaVelocita = velocitaKBs
                }
            }
        }
        ProtocolloTrasporto.leggiRiga(ingresso)   // ack finale del destinatario
        GestoreInvio.RisultatoConnessione.Completato
    } catch (e: Exception) {
        LogDiagnostico.registraEvento("GestoreInvio", "eseguiInvioSuFlussi", LogDiagnostico.Esito.ERRORE, e.message ?: "connessione fallita")
        GestoreInvio.RisultatoConnessione.Fallito(GestoreInvio.EsitoInvio.IRRAGGIUNGIBILE)
    } }

}
