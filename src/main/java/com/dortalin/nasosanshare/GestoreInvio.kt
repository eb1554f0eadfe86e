package com.dortalin.nasosanshare

import android.content.Context
import com.dortalin.nasosanshare.bootstrap.Bootstrap
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.instradamento.PercorsiNoti
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Invio delle sessioni di trasferimento ai dispositivi destinatari, su un
 * percorso diretto o tramite un server relay, con la coda dei ritentativi
 * per gli invii non riusciti.
 */
object GestoreInvio {

    /** Timeout di connessione del singolo indirizzo, in millisecondi. */
    var timeoutConnessioneMillis: Int = 5000

    /**
     * Timeout di lettura del socket durante l'handshake, in millisecondi.
     * Applicato sia alle connessioni dirette sia a quelle verso il relay.
     */
    var soTimeoutHandshakeMillis: Int = 15000

    /** Esito di un tentativo d'invio. */
    enum class EsitoInvio {
        INVIATO,
        RIFIUTATO,
        IRRAGGIUNGIBILE
    }

    /** Risultato di un singolo tentativo di connessione (su un indirizzo). */
    sealed class RisultatoConnessione {
        /** Tutti i file sono stati consegnati su questa connessione. */
        object Completato : RisultatoConnessione()

        /** Tentativo fallito con l'esito indicato. */
        data class Fallito(val esito: EsitoInvio) : RisultatoConnessione()

        /**
         * Connessione caduta a meta': contiene i soli file ancora incompleti
         * e il percorso su cui riprendere l'invio.
         */
        data class Interrotto(
            val fileRestanti: List<Trasferimento.FileTrasferimento>,
            val nuovoPercorso: Instradamento.PercorsoDispositivo
        ) : RisultatoConnessione()
    }

    /**
     * Invia le sessioni in sequenza su un thread in background e ritorna subito.
     * In modalita' SPOSTA, a lotto interamente consegnato, elimina le origini
     * dei file oppure le mette in ConsegneInAttesa finche' la pubblicazione non
     * e' confermata da tutti i destinatari.
     */
    fun inviaSessioni(
        sessioni: List<Trasferimento.SessioneTrasferimento>,
        idRete: String
    ) {
        // Totals cover the whole batch. Example: two sessions of three 10-byte files each give 60
        // bytes, 6 files and 2 sessions.
        val dimensioneComplessiva = sessioni.sumOf { sessione ->
            sessione.file.sumOf { it.dimensione }
        }
        val numeroFileComplessivo = sessioni.sumOf { it.file.size }
        StatoInvio.avviaBatch(dimensioneComplessiva, sessioni.size, numeroFileComplessivo)

        Thread {
            var tuttiConsegnati = true
            for (sessione in sessioni) {
                try {
                    // Once cancelled, every remaining session is counted as an error without being
                    // attempted. This also marks the batch as not fully delivered, so no source is
                    // moved.
                    if (Trasferimento.eAnnullato()) {
                        StatoInvio.segnalaErroreInvio()
                        tuttiConsegnati = false
                        continue
                    }
                    val riuscito = inviaUnaSessione(sessione, idRete)
                    if (!riuscito) {
                        tuttiConsegnati = false
                    }
                } finally {
                    // In finally, so the end of each session is signalled even on cancel or
                    // exception, and the progress counters stay aligned with sessioni.size.
                    StatoInvio.segnalaFineSessione()
                }
            }

            // Spostamento solo a lotto interamente consegnato, deciso file per
            // file: se l'origine non e' condivisa esternamente e qualche
            // destinatario non ha ancora confermato la pubblicazione, il file va
            // in ConsegneInAttesa per quelle sessioni; altrimenti l'origine si
            // elimina. Le sessioni accodate non vengono concluse qui.
            val sessioniAccodate = HashSet<String>()
            // Sources are handled only when every session was delivered and the list is not empty.
            // With contestoApp still null, nothing is deleted or queued, but the sessions below
            // are still concluded.
            if (tuttiConsegnati && sessioni.isNotEmpty()) {
                val contesto = contestoApp
                if (contesto != null) {
                    val sposta =
                        Reti.policyOrigineEffettiva(idRete) ==
                            Impostazioni.ModalitaCopiaSposta.SPOSTA
                    // The first session's file list is the reference, and files are matched across
                    // sessions by index: index i is taken to be the same source file in every
                    // session. getOrNull lets a shorter session simply not take part for that
                    // index.
                    val primoGruppo = sessioni.first().file
                    val percorsiDaEliminare = mutableListOf<String>()
                    for (indice in primoGruppo.indices) {
                        val percorsoLocale = primoGruppo[indice].percorsoLocale
                        val hashAtteso = primoGruppo[indice].hashAtteso
                        val origineEsterna = Trasferimento.eOrigineCondivisaEsterna(
                            listOf(percorsoLocale)
                        )
                        // A file is kept only in SPOSTA mode, for a source not shared externally,
                        // when at least one session has not confirmed publication. Example: three
                        // sessions where index 0 is confirmed in two and false in the third gives
                        // one ConsegneInAttesa entry, for the third session only, and the source
                        // stays.
                        val daTenere = sposta &&
                            !origineEsterna &&
                            sessioni.any { it.file.getOrNull(indice)?.pubblicatoConfermato == false }
                        if (daTenere) {
                            for (sessione in sessioni) {
                                if (sessione.file.getOrNull(indice)?.pubblicatoConfermato
                                    == false
                                ) {
                                    ConsegneInAttesa.aggiungi(
                                        sessione.idSessione,
                                        sessione.idDestinatario,
                                        hashAtteso,
                                        percorsoLocale,
                                        primoGruppo[indice].percorsoRelativo,
                                        idRete
                                    )
                                    sessioniAccodate.add(sessione.idSessione)
                                }
                            }
                        } else {
                            // The path is also collected in COPIA mode; the sposta flag passed
                            // below carries the decision into eliminaOriginiSeSposta.
                            percorsiDaEliminare.add(percorsoLocale)
                        }
                    }
                    if (percorsiDaEliminare.isNotEmpty()) {
                        Trasferimento.eliminaOriginiSeSposta(
                            contesto,
                            percorsiDaEliminare,
                            sposta
                        )
                    }
                }
            }
            // A session with any file queued in ConsegneInAttesa is left open here. Every other
            // session is concluded, even when the batch was not fully delivered.
            for (sessione in sessioni) {
                if (sessione.idSessione !in sessioniAccodate) {
                    Trasferimento.concludiInvioSessione(sessione.idSessione)
                }
            }
        }.apply {
            // Daemon thread: it does not keep the process alive if sends are still in progress.
            isDaemon = true
            start()
        }
    }

    /**
     * Tentativo di consegna di una sessione: registra la cronologia e, se il
     * destinatario non e' raggiungibile o l'invio e' annullato, accoda i file
     * non completati negli invii sospesi.
     */
    private fun inviaUnaSessione(
        sessione: Trasferimento.SessioneTrasferimento,
        idRete: String
    ): Boolean {
        val nomeMittente = Identita.leggiNomeDispositivo()
        // Il trasferimento resta registrato per tutta la durata del tentativo.
        Trasferimento.registraInizioTrasferimento()
        // The cancel flag is read right after the attempt and before registraFineTrasferimento.
        // This way a cancel raised during the attempt is seen even when the attempt returned
        // normally.
        val (esito, annullato) = try {
            tentaInvioDiretto(
                idRete,
                sessione.idMittente,
                nomeMittente,
                sessione.idDestinatario,
                sessione.file,
                sessione.idSessione
            ) to Trasferimento.eAnnullato()
        } finally {
            Trasferimento.registraFineTrasferimento()
        }
        // Annullato: i file non ancora completati finiscono nella coda degli invii sospesi.
        if (annullato) {
            val nonCompletatiResidui = sessione.file.filter { it.stato != Trasferimento.StatoFile.COMPLETATO }
            // Number of files already delivered, used only in the message. Example: five files
            // with two COMPLETATO give "(2 file inviati)".
            val completati = sessione.file.size - nonCompletatiResidui.size
            registraCronologiaInvio(sessione, Cronologia.Esito.FALLITO)
            StatoInvio.segnalaEsito("Invio interrotto (" + completati + " file inviati).")
            StatoInvio.segnalaErroreInvio()
            if (nonCompletatiResidui.isNotEmpty()) {
                CodaInviiSospesi.accoda(
                    sessione.idSessione,
                    idRete,
                    sessione.idDestinatario,
                    nonCompletatiResidui.map { it.percorsoLocale }
                )
            }
            return false
        }
        return when (esito) {
            EsitoInvio.INVIATO -> {
                Reti.registraUtilizzo(idRete)
                RuoloServer.registraUtilizzoDispositivo(idRete, sessione.idDestinatario)
                val esitoCronologia = esitoCompletoDaFile(sessione)
                registraCronologiaInvio(sessione, esitoCronologia)
                // INVIATO alone is not success: the session counts as delivered only if every file
                // is COMPLETATO. Otherwise it returns false, which blocks the move of the whole
                // batch.
                if (esitoCronologia != Cronologia.Esito.COMPLETATO) {
                    StatoInvio.segnalaErroreInvio()
                }
                esitoCronologia == Cronologia.Esito.COMPLETATO
            }
            EsitoInvio.RIFIUTATO -> {
                registraCronologiaInvio(sessione, Cronologia.Esito.FALLITO)
                StatoInvio.segnalaEsito("Invio rifiutato dal destinatario.")
                StatoInvio.segnalaErroreInvio()
                false
            }
            EsitoInvio.IRRAGGIUNGIBILE -> {
                // When set, an unreachable recipient is recorded as failed and nothing is queued
                // for retry.
                if (CodaInviiSospesi.fallisciSubitoSeIrraggiungibile) {
                    registraCronologiaInvio(sessione, Cronologia.Esito.FALLITO)
                    StatoInvio.segnalaEsito("Destinatario irraggiungibile: invio fallito.")
                } else {
                    val nonCompletati = sessione.file.filter { it.stato != Trasferimento.StatoFile.COMPLETATO }
                    CodaInviiSospesi.accoda(
                        sessione.idSessione,
                        idRete,
                        sessione.idDestinatario,
                        nonCompletati.map { it.percorsoLocale }
                    )
                    StatoInvio.segnalaEsito("Destinatario irraggiungibile: invio accodato, verra' ritentato in automatico.")
                }
                StatoInvio.segnalaErroreInvio()
                false
            }
        }
    }

    fun avviaRiprovaCoda(contesto: Context) {
        // Tiene il contesto dell'applicazione, non quello del chiamante.
        contestoApp = contesto.applicationContext
        // Only one retry thread runs at a time, but contestoApp is refreshed on every call, even
        // if the thread already exists.
        if (threadRiprovaCoda != null) return
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The loop sleeps before its first pass, so queued sends are first retried one
                    // interval after start. An interrupt during sleep ends the loop through
                    // InterruptedException.
                    Thread.sleep(CodaInviiSospesi.intervalloTentativiMillis)
                    for (invio in CodaInviiSospesi.prontiPerTentativo()) {
                        // Caught per send, so one failing retry does not stop the others or the
                        // loop.
                        try {
                            riprovaInvio(invio)
                        } catch (e: Exception) {
                            LogDiagnostico.registraEvento(
                                "GestoreInvio",
                                "riprovaInvio",
                                LogDiagnostico.Esito.ERRORE,
                                e.message ?: "errore non previsto durante il ritentativo"
                            )
                        }
                    }
                }
            } catch (_: InterruptedException) {
            }
        }
        thread.isDaemon = true
        threadRiprovaCoda = thread
        thread.start()
    }

    /**
     * Nuovo tentativo immediato per un invio gia' in coda, fuori dal ritmo
     * periodico di [avviaRiprovaCoda]; passa per lo stesso riprovaInvio.
     */
    fun ritentaOra(idSessione: String) {
        // Returns silently if the session is no longer in the queue.
        val invio = CodaInviiSospesi.leggiInvio(idSessione) ?: return
        Thread {
            try {
                riprovaInvio(invio)
            } catch (e: Exception) {
                LogDiagnostico.registraEvento(
                    "GestoreInvio",
                    "ritentaOra",
                    LogDiagnostico.Esito.ERRORE,
                    e.message ?: "errore non previsto durante il ritentativo manuale"
                )
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    /** Arresta il ciclo di ritentativo. */
    fun fermaRiprovaCoda() {
        // Clearing the reference after the interrupt lets a later avviaRiprovaCoda start a new
        // thread.
        threadRiprovaCoda?.interrupt()
        threadRiprovaCoda = null
    }

    /**
     * Ricrea i file dai percorsi salvati in coda e ritenta l'invio. Se nessun
     * file e' piu' disponibile, la sessione viene tolta dalla coda.
     */
    private fun riprovaInvio(invio: CodaInviiSospesi.InvioSospeso) {
        // Files that can no longer be recreated are logged and dropped; the retry goes on with the
        // rest.
        val fileDaInviare = invio.percorsiFile.mapNotNull { percorso ->
            try {
                Trasferimento.creaFileInvioLocale(File(percorso).name, percorso)
            } catch (e: Exception) {
                LogDiagnostico.registraEvento(
                    "GestoreInvio",
                    "riprovaInvio",
                    LogDiagnostico.Esito.ERRORE,
                    "file di staging non piu' disponibile, perso: " + percorso + " (" + e.message + ")"
                )
                null
            }
        }
        // With no file left to send, the entry would never succeed, so it is dropped from the
        // queue.
        if (fileDaInviare.isEmpty()) {
            CodaInviiSospesi.rimuoviDallaCoda(invio.idSessione)
            return
        }
        val nomeMittente = Identita.leggiNomeDispositivo()
        Trasferimento.registraInizioTrasferimento()
        val esito = try {
            tentaInvioDiretto(
                invio.idRete,
                Identita.leggiIdDispositivo(),
                nomeMittente,
                invio.idDestinatario,
                fileDaInviare,
                invio.idSessione
            )
        } finally {
            Trasferimento.registraFineTrasferimento()
        }
        when (esito) {
            EsitoInvio.INVIATO -> {
                Reti.registraUtilizzo(invio.idRete)
                RuoloServer.registraUtilizzoDispositivo(invio.idRete, invio.idDestinatario)
                CodaInviiSospesi.registraTentativoRiuscito(invio.idSessione)
                // In SPOSTA si eliminano le origini dei file inviati, non quelle di file falliti o
                // che il ricevente non ha pubblicato.
                contestoApp?.let { contesto ->
                    val sposta =
                        Reti.policyOrigineEffettiva(invio.idRete) == Impostazioni.ModalitaCopiaSposta.SPOSTA
                    val inviati = fileDaInviare.filter { it.stato == Trasferimento.StatoFile.COMPLETATO && it.pubblicatoConfermato != false }
                    Trasferimento.eliminaOriginiSeSposta(contesto, inviati.map { it.percorsoLocale }, sposta)
                }
            }
            // A refusal is final: the send is removed from the queue instead of being retried.
            EsitoInvio.RIFIUTATO -> CodaInviiSospesi.rimuoviDallaCoda(invio.idSessione)
            EsitoInvio.IRRAGGIUNGIBILE -> {
                // Restano in coda solo i file non ancora completati.
                val nonCompletati = fileDaInviare.filter { it.stato != Trasferimento.StatoFile.COMPLETATO }
                CodaInviiSospesi.registraTentativoFallito(invio.idSessione, nonCompletati.map { it.percorsoLocale })
            }
        }
    }

    /**
     * Prova gli indirizzi noti del destinatario in ordine di raggiungibilita',
     * riprendendo con i soli file restanti dopo un'interruzione. Se nessun
     * percorso diretto consegna tutto, ricade sul relay per i file residui.
     */
    private fun tentaInvioDiretto(
        idRete: String,
        idMittente: String,
        nomeMittente: String,
        idDestinatario: String,
        file: List<Trasferimento.FileTrasferimento>,
        idSessione: String
    ): EsitoInvio {
        // Se il trasferimento e' annullato non si apre nemmeno un socket.
        if (Trasferimento.eAnnullato()) return EsitoInvio.IRRAGGIUNGIBILE
        // Percorso migliore noto, oppure quello ricavato dal bootstrap, seguiti
        // dagli altri percorsi correnti senza indirizzi ripetuti.
        val indirizzi = mutableListOf<Instradamento.PercorsoDispositivo>()
        // The bootstrap is consulted only when Instradamento has no best path for the recipient.
        val percorsoIniziale = Instradamento.percorsoMigliore(idDestinatario)
            ?: cercaPercorsoViaBootstrap(idDestinatario)
        percorsoIniziale?.let { percorso -> indirizzi.add(percorso) }
        // Duplicates are detected by comparing address strings, so the initial path keeps first
        // place.
        Instradamento.percorsiCorrenti(idDestinatario).forEach { percorso ->
            if (indirizzi.none { it.indirizzo == percorso.indirizzo }) {
                indirizzi.add(percorso)
            }
        }
        // With no known address at all, the direct phase is skipped and the relay gets the full
        // file list.
        if (indirizzi.isEmpty()) {
            return tentaInvioViaRelay(idRete, idMittente, nomeMittente, idDestinatario, file, idSessione)
        }
        val indirizziOrdinati = if (indirizzi.size > 1) {
            GestoreInvioCandidati.ordinaCandidatiPerRaggiungibilita(indirizzi)
        } else {
            indirizzi
        }

        var fileRestanti = file
        for (indirizzo in indirizziOrdinati) {
            var indirizzoCorrente = indirizzo
            // Each Interrotto restarts on the new path with only the remaining files. The loop
            // leaves an address only on IRRAGGIUNGIBILE or when no files remain.
            while (fileRestanti.isNotEmpty()) {
                when (val risultato = tentaInvioSuIndirizzo(idRete, idMittente, nomeMittente, idDestinatario, fileRestanti, idSessione, indirizzoCorrente)) {
                    is RisultatoConnessione.Completato -> return EsitoInvio.INVIATO
                    is RisultatoConnessione.Fallito -> {
                        // RIFIUTATO e' definitivo; solo IRRAGGIUNGIBILE passa
                        // all'indirizzo successivo.
                        if (risultato.esito != EsitoInvio.IRRAGGIUNGIBILE) {
                            return risultato.esito
                        }
                        break
                    }
                    is RisultatoConnessione.Interrotto -> {
                        // Si riprende con i soli file restanti sul nuovo percorso.
                        fileRestanti = risultato.fileRestanti
                        indirizzoCorrente = risultato.nuovoPercorso
                    }
                }
            }
            // An Interrotto carrying an empty list ends the inner loop without Completato, and
            // counts as delivered.
            if (fileRestanti.isEmpty()) {
                return EsitoInvio.INVIATO
            }
        }
        LogDiagnostico.registraEvento(
            "GestoreInvio",
            "tentaInvioDiretto",
            LogDiagnostico.Esito.WARN,
            idDestinatario + " non raggiungibile su nessun indirizzo noto, tento il relay"
        )
        // The relay receives only the files still undelivered after the direct attempts, not the
        // original list.
        return tentaInvioViaRelay(idRete, idMittente, nomeMittente, idDestinatario, fileRestanti, idSessione)
    }

    /**
     * Invio tramite i server noti (escluso mittente e destinatario) che fanno
     * da relay verso il destinatario. Per ogni server si usa l'indirizzo DDNS
     * se presente, altrimenti quello locale. Se nessuno riesce si registra il
     * fallimento totale.
     */
    private fun tentaInvioViaRelay(
        idRete: String,
        idMittente: String,
        nomeMittente: String,
        idDestinatario: String,
        file: List<Trasferimento.FileTrasferimento>,
        idSessione: String
    ): EsitoInvio {
        val schede = Bootstrap.elencoSchede().filter { scheda ->
            scheda.idDispositivo != idDestinatario && scheda.idDispositivo != idMittente
        }

        for (scheda in schede) {
            val ddns = scheda.indirizzoDdns
            // DDNS is preferred over the local address when it is not blank.
            val host = if (!ddns.isNullOrBlank()) ddns else scheda.indirizzoLocale
            val indirizzo = "$host:${scheda.porta}"
            // The port is taken after the last colon, so a host containing colons stays whole.
            // Example: "fe80::1:8080" splits into "fe80::1" and 8080.
            val separatore = indirizzo.lastIndexOf(':')
            if (separatore < 0) continue
            val hostServer = indirizzo.substring(0, separatore)
            // A non-numeric port skips this server instead of failing the send.
            val portaServer = indirizzo.substring(separatore + 1).toIntOrNull() ?: continue
            val esito = try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(hostServer, portaServer), timeoutConnessioneMillis)
                    try {
                        socket.soTimeout = soTimeoutHandshakeMillis
                    } catch (_: Exception) {
                    }
                    val ingresso = socket.getInputStream()
                    val uscita = socket.getOutputStream()
                    // Richiesta di relay verso il destinatario, con la prova di
                    // appartenenza alla rete.
                    val richiesta = JSONObject()
                        .put("tipo", "richiestaRelay")
                        .put("idRete", idRete)
                        .put("idDestinatario", idDestinatario)
                        .put("idSessione", idSessione)
                        .put("idMittente", idMittente)
                        .put(
                            "provaRelay",
                            Sicurezza.provaAppartenenzaRelay(
                                idMittente,
                                idDestinatario,
                                Reti.chiavePairingRete(idRete)
                            )
                        )
                    ProtocolloTrasporto.scriviRiga(uscita, richiesta)
                    val risposta = ProtocolloTrasporto.leggiRiga(ingresso)
                    // A missing reply or an esito that is not true counts as refusal by this
                    // relay, not by the recipient.
                    if (risposta?.optBoolean("esito", false) == true) {
                        // Il relay ha accettato: i file passano sulla stessa connessione.
                        val percorsoRelay = Instradamento.PercorsoDispositivo("$hostServer:$portaServer", 3)
                        var residui = file
                        while (residui.isNotEmpty()) {
                            when (val tentativo = GestoreInvioFlusso.eseguiInvioSuFlussi(
                                idRete, idMittente, nomeMittente, idDestinatario, residui, idSessione,
                                percorsoRelay, ingresso, uscita, socket
                            )) {
                                is RisultatoConnessione.Completato -> return EsitoInvio.INVIATO
                                is RisultatoConnessione.Fallito -> return@use tentativo.esito
                                // Cambio di via: i file restanti si reinstradano sulla via migliore.
                                is RisultatoConnessione.Interrotto -> return tentaInvioDiretto(idRete, idMittente, nomeMittente, idDestinatario, tentativo.fileRestanti, idSessione)
                            }
                        }
                        return EsitoInvio.INVIATO
                    }
                    // Il relay non ha accettato: si prova il server successivo.
                    EsitoInvio.IRRAGGIUNGIBILE
                }
            } catch (e: Exception) {
                LogDiagnostico.registraEvento(
                    "GestoreInvio",
                    "tentaInvioViaRelay",
                    LogDiagnostico.Esito.ERRORE,
                    e.message ?: "relay fallito"
                )
                EsitoInvio.IRRAGGIUNGIBILE
            }
            // Only IRRAGGIUNGIBILE moves on to the next server; any other result ends the search.
            if (esito != EsitoInvio.IRRAGGIUNGIBILE) return esito
        }
        // Nessun server ha raggiunto il destinatario: si registra il
        // fallimento totale con la data di oggi.
        val oggi = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        PercorsiNoti.registraFallimentoTotale(idDestinatario, oggi)
        return EsitoInvio.IRRAGGIUNGIBILE
    }

    /**
     * Un tentativo di connessione su un singolo indirizzo candidato. Un
     * indirizzo non valido o un errore di connessione danno
     * RisultatoConnessione.Fallito con IRRAGGIUNGIBILE.
     */
    private fun tentaInvioSuIndirizzo(
        idRete: String,
        idMittente: String,
        nomeMittente: String,
        idDestinatario: String,
        file: List<Trasferimento.FileTrasferimento>,
        idSessione: String,
        percorso: Instradamento.PercorsoDispositivo
    ): RisultatoConnessione {
        val separatore = percorso.indirizzo.lastIndexOf(':')
        // An address without a colon, or with a non-numeric port, is never dialled.
        if (separatore < 0) return RisultatoConnessione.Fallito(EsitoInvio.IRRAGGIUNGIBILE)
        val host = percorso.indirizzo.substring(0, separatore)
        val porta = percorso.indirizzo.substring(separatore + 1).toIntOrNull()
            ?: return RisultatoConnessione.Fallito(EsitoInvio.IRRAGGIUNGIBILE)

        return try {
            // use closes the socket on every outcome, Interrotto included, so a resume always
            // opens a new connection.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, porta), timeoutConnessioneMillis)
                // Limite di attesa sull'handshake: un peer che non risponde non
                // blocca l'invio fino al timeout TCP del sistema operativo.
                try {
                    socket.soTimeout = soTimeoutHandshakeMillis
                } catch (_: Exception) {
                    // Se non si puo' impostare, si prosegue senza limite.
                }
                val ingresso = socket.getInputStream()
                val uscita = socket.getOutputStream()
                GestoreInvioFlusso.eseguiInvioSuFlussi(idRete, idMittente, nomeMittente, idDestinatario, file, idSessione, percorso, ingresso, uscita, socket)
            }
        } catch (e: Exception) {
            LogDiagnostico.registraEvento(
                "GestoreInvio",
                "tentaInvioDiretto",
                LogDiagnostico.Esito.ERRORE,
                e.message ?: "connessione fallita"
            )
            RisultatoConnessione.Fallito(EsitoInvio.IRRAGGIUNGIBILE)
        }
    }

    /**
     * Cerca il destinatario fra le schede del bootstrap e, se ha un indirizzo
     * (DDNS o, in mancanza, locale), lo registra in Instradamento come percorso.
     */
    private fun cercaPercorsoViaBootstrap(idDestinatario: String): Instradamento.PercorsoDispositivo? {
        val scheda = Bootstrap.elencoSchede().firstOrNull { it.idDispositivo == idDestinatario }
            ?: return null
        val host = if (!scheda.indirizzoDdns.isNullOrBlank()) {
            scheda.indirizzoDdns
        } else {
            scheda.indirizzoLocale
        }
        // Senza indirizzo DDNS ne' locale non c'e' percorso.
        if (host.isBlank()) return null
        val indirizzo = "$host:${scheda.porta}"
        Instradamento.registraPercorso(idDestinatario, indirizzo, 2)
        return Instradamento.PercorsoDispositivo(indirizzo, 2)
    }

    private fun esitoCompletoDaFile(sessione: Trasferimento.SessioneTrasferimento): Cronologia.Esito {
        // all on an empty file list is true, so a session with no files counts as COMPLETATO.
        return if (sessione.file.all { it.stato == Trasferimento.StatoFile.COMPLETATO }) {
            Cronologia.Esito.COMPLETATO
        } else {
            Cronologia.Esito.FALLITO
        }
    }

    private fun registraCronologiaInvio(
        sessione: Trasferimento.SessioneTrasferimento,
        esito: Cronologia.Esito
    ) {
        // With history turned off, nothing is recorded for any outcome.
        if (!Impostazioni.eCronologiaAttiva()) return
        Cronologia.registraVoce(
            Cronologia.VoceCronologia(
                sessione.idSessione,
                sessione.idDestinatario,
                sessione.idDestinatario,
                Cronologia.Direzione.INVIATO,
                sessione.file.map { it.percorsoRelativo },
                sessione.file.sumOf { it.dimensione },
                esito
            )
        )
    }

    private var threadRiprovaCoda: Thread? = null

    // Contesto dell'applicazione, usato per eliminare le origini in modalita' SPOSTA.
    private var contestoApp: Context? = null

}
