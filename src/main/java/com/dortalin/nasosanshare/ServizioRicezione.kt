package com.dortalin.nasosanshare

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.dortalin.nasosanshare.controlliricezione.ControlliRicezione
import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.pubblicazionefile.PubblicazioneFile
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.StatoProgressoRicezione
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import com.dortalin.nasosanshare.trasferimento.riceviFile
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

// Servizio in primo piano che ascolta sulla porta di trasferimento e gestisce
// le connessioni in arrivo con l'handshake reciproco (scambio chiave pubblica
// → secret condiviso → dimostrazione di possesso della PSK di rete).
class ServizioRicezione : Service() {

    companion object {
        const val idNotificaServizio = 1
        const val idNotificaAvviso = 2
        const val idNotificaEsito = 3

        // Attesa passata al gestore della staffetta prima della chiusura.
        const val durataAttesaChiusuraStaffettaMillis = 5_000L

        const val canaleServizio = "nasosanshare_servizio"
        const val canaleAvviso = "nasosanshare_avviso"
        // Timeout dell'handshake: un client immobile dopo l'accept non deve
        // trattenere un thread indefinitamente.
        var soTimeoutHandshakeMillis = 15_000
        // Richieste gestite in parallelo: oltre questa soglia le nuove
        // connessioni in entrata vengono rifiutate subito.
        var connessioniAttiveMax = 32
        private val connessioniAttive = AtomicInteger(0)

        const val azioneTimeoutScattato = "com.dortalin.nasosanshare.TIMEOUT_INATTIVITA"
        // Azione che segnala attività dell'utente: resetta il conto alla rovescia.
        const val azioneAttivitaUtente = "com.dortalin.nasosanshare.ATTIVITA_UTENTE"
        private const val codicePendingTimeout = 4001
    }

    private var serverSocket: ServerSocket? = null
    private var threadAscolto: Thread? = null
    private val gestoreAllarmi by lazy { getSystemService(ALARM_SERVICE) as AlarmManager }

    private val ricevitoreTimeoutInattivita = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Trasferimento in corso (attivo o in coda): l'uscita si rimanda
            // ripianificando il timeout.
            if (GestoreApp.esistonoTrasferimentiAttiviOInCoda()) {
                pianificaTimeoutInattivita()
                return
            }
            GestoreApp.esciApplicazione(this@ServizioRicezione)
        }
    }

    private fun pendingTimeoutInattivita() = PendingIntent.getBroadcast(
        this, codicePendingTimeout,
        Intent(azioneTimeoutScattato).setPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun pianificaTimeoutInattivita() {
        val pending = pendingTimeoutInattivita()
        gestoreAllarmi.cancel(pending)
        val minuti = Impostazioni.leggiTimeoutInattivita().minuti
        if (minuti <= 0) return
        gestoreAllarmi.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + minuti * 60_000L,
            pending
        )
    }

    private fun annullaTimeoutInattivita() = gestoreAllarmi.cancel(pendingTimeoutInattivita())

    override fun onCreate() {
        super.onCreate()
        creaCanaliNotifica()
        try {
            startForeground(idNotificaServizio, notificaServizioAttivo())
        } catch (e: Exception) {
            // Avvio in primo piano non concesso dal sistema: si registra e
            // si prosegue.
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "startForeground", LogDiagnostico.Esito.ERRORE,
                e.message ?: "startForeground rifiutato dal sistema"
            )
        }
        avviaAscolto()
        ContextCompat.registerReceiver(
            this, ricevitoreTimeoutInattivita,
            IntentFilter(azioneTimeoutScattato), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        pianificaTimeoutInattivita()
    }

    // Un'attività dell'utente riarma il timeout di inattività.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == azioneAttivitaUtente) pianificaTimeoutInattivita()
        return START_STICKY
    }

    override fun onDestroy() {
        annullaTimeoutInattivita()
        try { unregisterReceiver(ricevitoreTimeoutInattivita) } catch (e: Exception) { }
        threadAscolto?.interrupt()
        try { serverSocket?.close() } catch (e: Exception) { }
        super.onDestroy()
    }

    // MARK: - Notifiche

    private fun creaCanaliNotifica() = ServizioRicezioneNotifiche.creaCanaliNotifica(
        this, canaleServizio, canaleAvviso
    )

    private fun notificaServizioAttivo(): Notification = ServizioRicezioneNotifiche.notificaServizioAttivo(
        this, canaleServizio
    )

    // Esito della ricezione: file riusciti e falliti.
    private fun notificaEsitoRicezione(nomeMittente: String, riusciti: Int, falliti: Int): Notification =
        ServizioRicezioneNotifiche.notificaEsitoRicezione(
        this, canaleServizio, nomeMittente, riusciti, falliti,
        Impostazioni.leggiDurataNotificaEsito().minuti
    )

    private fun notificaFileInArrivo(nomeMittente: String): Notification = ServizioRicezioneNotifiche.notificaFileInArrivo(
        this, canaleAvviso, nomeMittente
    )

    private fun notificaAggiornamentoRichiesto(nomeMittente: String): Notification = ServizioRicezioneNotifiche.notificaAggiornamentoRichiesto(
        this, canaleAvviso, nomeMittente
    )

    // MARK: - Ascolto

    private fun avviaAscolto() {
        threadAscolto = Thread {
            try {
                serverSocket = ServerSocket(GestoreApp.portaTrasferimento)
                while (!Thread.currentThread().isInterrupted) {
                    val socket = serverSocket!!.accept()
                    // Limite di capacità: oltre la soglia la connessione si
                    // rifiuta subito, senza consumare un thread.
                    if (connessioniAttive.get() >= connessioniAttiveMax) {
                        try { socket.close() } catch (e: Exception) { }
                        LogDiagnostico.registraEvento(
                            "ServizioRicezione", "avviaAscolto", LogDiagnostico.Esito.ERRORE,
                            "tetto connessioni contemporanee raggiunto ($connessioniAttiveMax), connessione rifiutata"
                        )
                        continue
                    }
                    connessioniAttive.incrementAndGet()
                    Thread {
                        try {
                            gestisciConnessione(socket)
                        } finally {
                            connessioniAttive.decrementAndGet()
                        }
                    }.apply { isDaemon = true }.start()
                }
            } catch (e: Exception) {
                // Socket chiuso dal servizio o errore di binding: il secondo si registra.
                if (serverSocket?.isClosed != true) LogDiagnostico.registraEvento(
                    "ServizioRicezione", "avviaAscolto", LogDiagnostico.Esito.ERRORE,
                    e.message ?: "porta di trasferimento non disponibile"
                )
            } finally {
                // Un servizio distrutto prima che il socket fosse assegnato non lo ha chiuso.
                try { serverSocket?.close() } catch (e: Exception) { }
            }
        }.apply { isDaemon = true }
        threadAscolto?.start()
    }

    // MARK: - Connessione in arrivo

    private fun gestisciConnessione(socket: Socket) {
        try {
            socket.use { client ->
                try { client.soTimeout = soTimeoutHandshakeMillis } catch (e: Exception) { }
                val ingresso = client.getInputStream()
                val uscita = client.getOutputStream()

                // --- Saluto iniziale ---
                val saluto = ProtocolloTrasporto.leggiRiga(ingresso) ?: return@use

                if (saluto.optString("tipo") == "verificaIngressoRete") {
                    ServizioRicezioneRoundTrip.gestisciVerificaIngressoRete(saluto, uscita)
                    return@use
                }
                if (saluto.optString("tipo") == "richiestaInfoRete") {
                    ServizioRicezioneRoundTrip.gestisciRichiestaInfoRete(uscita)
                    return@use
                }
                if (saluto.optString("tipo") == "richiestaListaBlocchi") {
                    ServizioRicezioneRoundTrip.gestisciRichiestaListaBlocchi(saluto, uscita)
                    return@use
                }
                if (saluto.optString("tipo") == "richiestaCatalogo") {
                    ServizioRicezioneRoundTrip.gestisciRichiestaCatalogo(saluto, uscita)
                    return@use
                }
                if (saluto.optString("tipo") == "richiestaRelay") {
                    try { client.soTimeout = 0 } catch (e: Exception) { }
                    GestoreRelay.gestisciRichiestaRelay(
                        saluto, ingresso, uscita,
                        durataAttesaChiusuraStaffettaMillis
                    )
                    return@use
                }
                // Esito di una consegna: gestito solo se il mittente indicato è
                // questo dispositivo.
                if (saluto.optString("tipo") == "consegnaEsito") {
                    val ioIlMittente = saluto.optString("idMittente")
                    if (ioIlMittente == Identita.leggiIdDispositivo()) {
                        ConsegneInAttesa.gestisciEsito(
                            this,
                            saluto.optString("idRicevente"),
                            saluto.optString("hashAtteso"),
                            saluto.optString("esito")
                        )
                    }
                    return@use
                }

                val idRete = saluto.getString("idRete")
                val idMittente = saluto.getString("idMittente")
                val nomeMittente = saluto.optString("nomeMittente", idMittente)
                val chiavePubblicaMittente = ProtocolloTrasporto.decodificaChiavePubblica(
                    saluto.getString("chiavePubblica")
                )

                // Segna il trasferimento in corso fino alla sua conclusione.
                Trasferimento.registraInizioTrasferimento()
                try {
                    // Ricezione file: senza limite di tempo.
                    try { client.soTimeout = 0 } catch (e: Exception) { }
                    gestisciRicezioneDopoSaluto(
                        saluto, idRete, idMittente, nomeMittente, chiavePubblicaMittente,
                        ingresso, uscita
                    )
                } finally {
                    Trasferimento.registraFineTrasferimento()
                }
            }
        } catch (e: Exception) {
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "gestisciConnessione", LogDiagnostico.Esito.ERRORE,
                e.message ?: "errore connessione"
            )
        }
    }

    private fun gestisciRicezioneDopoSaluto(
        saluto: JSONObject, idRete: String, idMittente: String, nomeMittente: String,
        chiavePubblicaMittente: PublicKey, ingresso: InputStream, uscita: OutputStream
    ) {
        // Decide se il protocollo del mittente è compatibile con il client locale.
        if (!Identita.eCompatibileProtocollo(saluto.optInt("versioneMinimaProtocollo", 0))) {
            ProtocolloTrasporto.scriviRiga(uscita,
                JSONObject().put("passo", "rifiuto").put("motivo", "aggiornamento richiesto"))
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "handshake", LogDiagnostico.Esito.ERRORE,
                "mittente non aggiornato (versioneMinimaProtocollo) da $nomeMittente"
            )
            return
        }

        // --- Handshake: scambio chiave pubblica ---
        // Versione di protocollo effettivamente usata in questa sessione:
        // il minimo tra le due.
        val versioneMittente = saluto.optInt("protocolloVersione", 1)
        val versioneSessione = minOf(Identita.protocolloVersione, versioneMittente)
        val idMittenteSaluto = saluto.optString("idMittente")
        if (idMittenteSaluto.isNotEmpty()) {
            RuoloServer.aggiornaVersioneProtocollo(idMittenteSaluto, versioneMittente)
        }
        val coppiaLocale = Sicurezza.generaCoppiaChiavi()

        val (policyOrigineCorrente, versioneOrigineCorrente) = Reti.policyOrigineWire(idRete)
        ProtocolloTrasporto.scriviRiga(uscita, JSONObject()
            .put("chiavePubblica", ProtocolloTrasporto.codificaChiavePubblica(coppiaLocale.public))
            .put("idDestinatario", Identita.leggiIdDispositivo())
            // Versioni di protocollo minima e corrente di questo ricevente.
            .put("versioneMinimaProtocollo", Identita.versioneMinimaProtocollo)
            .put("protocolloVersione", Identita.protocolloVersione)
            // Policy dell'origine della rete.
            .put("policyOrigine", policyOrigineCorrente)
            .put("versionePolicyOrigine", versioneOrigineCorrente))

        // --- Segreto condiviso ---
        val segretoCondiviso = Sicurezza.calcolaSegretoCondiviso(
            coppiaLocale.private, chiavePubblicaMittente
        )

        // --- Risposta del mittente: conferma di chiave o rifiuto ---
        val risposta = ProtocolloTrasporto.leggiRiga(ingresso) ?: return
        if (risposta.optString("passo") == "rifiuto") {
            val motivo = risposta.optString("motivo", "rifiutato")
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "handshake", LogDiagnostico.Esito.ERRORE,
                "$motivo da $nomeMittente"
            )
            if (motivo == "aggiornamento richiesto") {
                getSystemService(NotificationManager::class.java)
                    ?.notify(idNotificaAvviso, notificaAggiornamentoRichiesto(nomeMittente))
            }
            return
        }

        // --- Conferma di chiave: dimostra il possesso della PSK di rete ---
        val confermaB64 = risposta.getString("conferma")
        val confermaRicevuta = Base64.getDecoder().decode(confermaB64)
        // Rete sconosciuta: rifiuto con motivo esplicito.
        if (Reti.leggiRete(idRete) == null) {
            ProtocolloTrasporto.scriviRiga(uscita,
                JSONObject().put("passo", "rifiuto").put("motivo", "rete sconosciuta"))
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "handshake", LogDiagnostico.Esito.ERRORE,
                "rete sconosciuta da $nomeMittente (idRete=$idRete)"
            )
            return
        }
        val chiaveRete = Reti.chiavePairingRete(idRete)
        val confermaValida = Sicurezza.verificaConfermaChiave(segretoCondiviso, chiaveRete, confermaRicevuta)
        if (!confermaValida) {
            ProtocolloTrasporto.scriviRiga(uscita,
                JSONObject().put("passo", "rifiuto").put("motivo", "autenticazione fallita"))
            LogDiagnostico.registraEvento(
                "ServizioRicezione", "handshake", LogDiagnostico.Esito.ERRORE,
                "autenticazione fallita da $nomeMittente"
            )
            return
        }

        // Adesione alla policy dell'origine indicata dal mittente, solo dopo
        // che ha dimostrato il possesso della PSK di rete.
        if (saluto.optInt("versionePolicyOrigine", 0) > 0) {
            Reti.adottaPolicyOrigineWire(
                idRete,
                saluto.optInt("policyOrigine", 0),
                saluto.optInt("versionePolicyOrigine", 0)
            )
        }
        ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("passo", "accettato"))

        // Da qui in poi, capacità v2: chiave di sessione derivata dal
        // segreto già autenticato.
        val chiaveTrasferimento = if (versioneSessione >= 2) {
            Sicurezza.derivaChiaveSessione(segretoCondiviso)
        } else segretoCondiviso

        // --- Manifest ---
        val manifest = ProtocolloTrasporto.leggiRiga(ingresso) ?: return
        val idSessione = manifest.getString("idSessione")
        // Senza idBatch si usa l'id di sessione.
        val idBatch = manifest.optString("idBatch", idSessione)

        var dimensioneBatch = 0L
        for (i in 0 until manifest.getJSONArray("file").length()) {
            dimensioneBatch += manifest.getJSONArray("file").getJSONObject(i).getLong("dimensione")
        }

        // Controllo spazio: un batch che non entra in memoria si rifiuta
        // prima di aprire qualunque file di staging.
        val basePerSpazio = this.filesDir.absolutePath
        if (!ControlliRicezione.eSpazioSufficiente(basePerSpazio, dimensioneBatch)) {
            ProtocolloTrasporto.scriviRiga(uscita, JSONObject()
                .put("passo", "rifiuto")
                .put("motivo", ControlliRicezione.messaggioRifiutoSpazio(dimensioneBatch, basePerSpazio)))
            ServizioRicezioneRoundTrip.registraCronologia(idSessione, idMittente, nomeMittente, emptyList(),
                dimensioneBatch, Cronologia.Esito.FALLITO)
            return
        }

        val modalitaConferma = ProtocolloTrasporto.modalitaConfermaDaImpostazioni()
        val fileRicezione = ServizioRicezioneRoundTrip.costruisciFilePerRicezione(
            this.filesDir, manifest.getJSONArray("file"), idSessione
        )
        for (fileDaCreare in fileRicezione) {
            File(fileDaCreare.percorsoLocale).parentFile?.mkdirs()
        }
        val sessione = Trasferimento.creaSessioneRicezione(
            idSessione,
            idMittente,
            Identita.leggiIdDispositivo(),
            fileRicezione,
            modalitaConferma
        )

        // Cartella di destinazione usata per la pubblicazione dei file.
        val cartellaDestinazione = Impostazioni.leggiCartellaDestinazione()

        // Progresso cumulativo a video.
        StatoProgressoRicezione.avviaBatch(idBatch, dimensioneBatch, sessione.file.size)
        var batchCompletato = false
        // Commuta sulla rete del mittente per la ricezione; il finally sotto
        // torna alla preferita.
        Reti.commutaSuReteMembro(idRete)
        try {
            // --- Ricezione dei file ---
            for (file in sessione.file) {
                StatoProgressoRicezione.iniziaFileInBatch(file.percorsoRelativo, file.dimensione)
                Trasferimento.riceviFile(file, ingresso, chiaveTrasferimento) { blocco -> StatoProgressoRicezione.segnalaBlocco(blocco) }

                var ricevutoCorretto = file.stato == Trasferimento.StatoFile.COMPLETATO

                // In pubblicazione automatica si pubblica subito; una pubblicazione
                // fallita deve far fallire l'ack così il mittente non cancella l'origine.
                var pubblicato = false
                if (modalitaConferma == Trasferimento.ModalitaConferma.AUTOMATICA && ricevutoCorretto) {
                    val fileStaging = File(file.percorsoLocale)
                    val percorsoLocale = PubblicazioneFile.pubblica(this, fileStaging, file.percorsoRelativo, cartellaDestinazione)
                    if (percorsoLocale != null) {
                        file.percorsoLocale = percorsoLocale
                        pubblicato = true
                        // Annota la consegna come pubblicata.
                        RegistroConsegne.segnaPubblicato(file.hashAtteso)
                    } else {
                        ricevutoCorretto = false
                        file.stato = Trasferimento.StatoFile.FALLITO
                        LogDiagnostico.registraEvento(
                            "ServizioRicezione", "pubblica", LogDiagnostico.Esito.ERRORE,
                            "pubblicazione fallita in destinazione reale, ack negativo per non far cancellare l'origine: ${file.percorsoRelativo}"
                        )
                    }
                } else if (ricevutoCorretto) {
                    // Conferma non automatica: il file resta in staging e
                    // la consegna viene annotata come tale.
                    RegistroConsegne.segnaStaging(file.hashAtteso)
                }

                val pubblicatoConfermato = ricevutoCorretto && modalitaConferma == Trasferimento.ModalitaConferma.AUTOMATICA && pubblicato

                // Esito del singolo file. In AUTOMATICA "ricevuto" e "pubblicato" coincidono.
                try {
                    ProtocolloTrasporto.scriviRiga(uscita, JSONObject()
                        .put("percorsoRelativo", file.percorsoRelativo)
                        .put("ricevuto", ricevutoCorretto)
                        .put("pubblicato", pubblicatoConfermato))
                } catch (e: Exception) { }
                if (!ricevutoCorretto) continue
                StatoProgressoRicezione.segnalaFileConclusoInBatch()
            }

            // --- Persistenza della sessione ---
            Trasferimento.terminaRicezioneSessione(idSessione)

            if (sessione.stato != Trasferimento.StatoSessione.COMPLETATA) {
                // Sessione in attesa di conferma manuale: salviamo lo stato sotto la rete ricevuta.
                ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("passo", "in attesa conferma"))
                StatoRicezione.pubblicaAttesa(sessione, nomeMittente, idRete)
                // Notifica locale: file in attesa di conferma.
                getSystemService(NotificationManager::class.java)
                    ?.notify(idNotificaAvviso, notificaFileInArrivo(nomeMittente))
                return
            }

            Trasferimento.pulisciStagingSessione(this, idSessione)
            ProtocolloTrasporto.scriviRiga(uscita, JSONObject().put("passo", "completato"))
            RuoloServer.registraUtilizzoDispositivo(idRete, idMittente)
            ServizioRicezioneRoundTrip.registraCronologia(idSessione, idMittente, nomeMittente,
                sessione.file.map { it.percorsoRelativo }, dimensioneBatch,
                if (sessione.file.all { it.stato == Trasferimento.StatoFile.COMPLETATO }) Cronologia.Esito.COMPLETATO else Cronologia.Esito.FALLITO)

            // Avviso di completamento con il conteggio di file riusciti e
            // falliti; il batch è completo solo senza fallimenti.
            val riusciti = sessione.file.count { it.stato == Trasferimento.StatoFile.COMPLETATO }
            val falliti = sessione.file.size - riusciti
            if (falliti == 0) batchCompletato = true
            getSystemService(NotificationManager::class.java)
                ?.notify(idNotificaEsito, notificaEsitoRicezione(nomeMittente, riusciti, falliti))
        } catch (e: Exception) {
            // Errore a metà ricezione: sessione rifiutata e cronologia
            // segnata come fallita. Una sessione già ripresa su un'altra
            // connessione (cambio di via del mittente) non è più questa: i suoi
            // file restano.
            if (Trasferimento.leggiSessione(idSessione) === sessione) Trasferimento.rifiutaSessione(this, idSessione)
            ServizioRicezioneRoundTrip.registraCronologia(idSessione, idMittente, nomeMittente,
                emptyList(), dimensioneBatch, Cronologia.Esito.FALLITO)
            throw e
        } finally {
            StatoProgressoRicezione.terminaBatch(batchCompletato)
            // Uscita dalla ricezione: si torna nella membership preferita.
            Reti.tornaAllaPreferita()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
