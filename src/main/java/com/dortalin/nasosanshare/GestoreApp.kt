package com.dortalin.nasosanshare

import android.content.Context
import android.content.Intent
import com.dortalin.nasosanshare.bootstrap.Bootstrap
import com.dortalin.nasosanshare.codainviisospesi.CodaInviiSospesi
import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.inviaAnnuncioPromozioneServer
import com.dortalin.nasosanshare.discovery.ricercaImmediata
import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.discovery.verificaDispositivo
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.instradamento.ViaMigliore
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inizializzazione e coordinamento dei moduli di logica.
 */
object GestoreApp {

    /**
     * Porta su cui Trasferimento resta in ascolto; usata anche per l'indirizzo della
     * scheda del proprio dispositivo.
     */
    var portaTrasferimento: Int = 47900

    private var inizializzato = false

    /**
     * Intervallo del polling passivo del catalogo del server attivo.
     */
    private const val pollCatalogoPassivoMillis = 15_000L

    @Volatile
    private var threadPollCatalogo: Thread? = null

    /**
     * Legge la versione applicazione da assets/app.json (campo "versione"); "?" se non
     * disponibile.
     */
    fun leggiVersioneApp(contesto: Context): String {
        return try {
            // Any exception, such as a missing asset or invalid JSON, yields "?".
            val testo = contesto.assets.open("app.json").bufferedReader().use { it.readText() }
            JSONObject(testo).optString("versione", "?")
        } catch (_: Exception) {
            "?"
        }
    }

    /**
     * Legge il nome applicazione da assets/app.json (campo "nome", in mancanza "app");
     * stringa vuota se non disponibile.
     */
    fun leggiNomeApp(contesto: Context): String {
        return try {
            val testo = contesto.assets.open("app.json").bufferedReader().use { it.readText() }
            val json = JSONObject(testo)
            // "nome" wins over "app", and "app" wins over the empty string.
            json.optString("nome", json.optString("app", ""))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Nome applicazione da mostrare in interfaccia, senza la parola "dortalin" (senza
     * distinzione tra maiuscole e minuscole).
     */
    fun nomeAppVisualizzato(nomeApp: String): String {
        // "DortalinShare" becomes "Share", and "DORTALIN" is removed as well.
        return nomeApp.replace(Regex("(?i)dortalin"), "")
    }

    /**
     * Inizializza tutti i moduli di logica in ordine di dipendenza. Idempotente: le
     * chiamate successive alla prima non fanno nulla.
     */
    fun inizializzaTutto(contesto: Context, versioneApp: String) {
        if (inizializzato) return
        // The flag is set before any module runs, so if an initializer throws, later calls still
        // return early and do not retry.
        inizializzato = true

        Identita.inizializza(contesto)
        Sicurezza.inizializza(contesto)
        Ddns.inizializza(contesto)

        // Scheda del proprio dispositivo fornita a Bootstrap.
        Bootstrap.fornisciSchedaPropria = {
            Bootstrap.SchedaServer(
                idDispositivo = Identita.leggiIdDispositivo(),
                nomeDispositivo = Identita.leggiNomeDispositivo(),
                indirizzoLocale = Discovery.indirizzoAnnuncioProprio(contesto) ?: "",
                indirizzoDdns = Ddns.indirizzoDaCondividere(),
                porta = portaTrasferimento,
                timestampUltimoAggiornamento = System.currentTimeMillis()
            )
        }

        Reti.inizializza(contesto)

        Impostazioni.inizializza(contesto)
        // Dopo Impostazioni: aggiorna la connettivita' per la rete attiva.
        Reti.aggiornaConnettivitaPerReteAttiva()

        RetiBloccateLocali.inizializza(contesto)

        RuoloServer.inizializza(contesto)
        Instradamento.inizializza(contesto)
        ViaMigliore.inizializza(contesto)
        CodaInviiSospesi.inizializza(contesto)
        Cronologia.inizializza(contesto)
        LogDiagnostico.inizializza(contesto, versioneApp)

        // Discovery and the queue retry start only after every module has been initialized.
        GestoreAppDiscovery.avviaDiscovery(contesto)
        GestoreInvio.avviaRiprovaCoda(contesto)

        // Rilevamento della caduta del server attivo, con tentativo di promozione a server.
        Instradamento.avviaRilevamentoCadutaServer(
            {
                // Fall detection applies only when there is an active network that this device
                // does not own.
                val rete = Reti.leggiReteAttiva()
                rete != null && !rete.eProprietario
            },
            { calcolaPosizionePropriaCandidatura() },
            { true },
            { idServerCaduto -> tentaPromozioneAServer(idServerCaduto) }
        )

        // Riverifica periodica dei percorsi: registra ogni percorso migliorato.
        Instradamento.avviaRiverificaPeriodica { idDispositivo, nuovoPercorso ->
            LogDiagnostico.registraEvento(
                dove = "Instradamento",
                azione = "riverificaPeriodica",
                esito = LogDiagnostico.Esito.OK,
                dettaglio = "percorso migliorato verso $idDispositivo -> " +
                    "${nuovoPercorso.indirizzo} (priorita ${nuovoPercorso.priorita})"
            )
        }

        // Polling passivo del catalogo del server attivo.
        avviaPollCatalogoPassivo()
    }

    /**
     * Avvia una sola volta un thread demone che, ogni pollCatalogoPassivoMillis, interroga
     * il catalogo del server attivo della rete attiva, se questo dispositivo non e' il
     * server e se il server e' raggiungibile. Termina se interrotto.
     */
    private fun avviaPollCatalogoPassivo() {
        if (threadPollCatalogo != null) return
        threadPollCatalogo = Thread {
            while (true) {
                try {
                    // Sleeping comes first, so the first poll happens 15 s after start, not at
                    // once.
                    Thread.sleep(pollCatalogoPassivoMillis)
                } catch (_: InterruptedException) {
                    return@Thread
                }
                val idRete = Reti.leggiIdReteAttiva() ?: continue
                // The server of the active network never polls its own catalogue.
                if (RuoloServer.eRuoloServerAttivo(idRete)) continue
                if (!Instradamento.serverAttivoRaggiungibile()) continue
                interrogaCatalogoServer()
            }
        }.also { it.isDaemon = true }
        threadPollCatalogo?.start()
    }

    /**
     * Su un thread separato chiede il catalogo al server attivo della rete attiva e
     * registra in RuoloServer i dispositivi e i membri del roster ricevuti. Gli errori
     * vengono ignorati.
     */
    private fun interrogaCatalogoServer() {
        val server = Instradamento.leggiServerAttivo() ?: return
        val idRete = Reti.leggiIdReteAttiva() ?: return
        val rete = Reti.leggiRete(idRete) ?: return
        val (host, porta) = server.indirizzo.substringBeforeLast(':', "")
            .let { it to (server.indirizzo.substringAfterLast(':', "").toIntOrNull() ?: return) }
        // With no colon, substringBeforeLast yields an empty host, and nothing is sent.
        if (host.isEmpty()) return
        // The query runs on its own daemon thread with 5000 ms connect and reply timeouts, so the
        // polling loop does not wait for it to finish and a silent server does not hold the thread.
        Thread {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, porta), 5000)
                    socket.soTimeout = 5000
                    val richiesta = JSONObject()
                        .put("tipo", "richiestaCatalogo")
                        .put("iddispositivo", Identita.leggiIdDispositivo())
                        .put("nomedispositivo", Identita.leggiNomeDispositivo())
                        .put("nomerete", rete.nome)
                        .put("idrete", idRete)
                        .put("catalogomittente", JSONArray())
                        .put("relayattivimittente", JSONArray())
                    ProtocolloTrasporto.scriviRiga(socket.getOutputStream(), richiesta)
                    // A missing reply or a reply without "dispositivi" leaves the block, which
                    // closes the socket without registering anything.
                    val risposta = ProtocolloTrasporto.leggiRiga(socket.getInputStream()) ?: return@use
                    val dispositivi = risposta.optJSONArray("dispositivi") ?: return@use
                    // Il proprio dispositivo non viene registrato.
                    val proprioId = Identita.leggiIdDispositivo()
                    for (i in 0 until dispositivi.length()) {
                        val o = dispositivi.getJSONObject(i)
                        val idDisp = o.optString("id")
                        // Entries without an id are skipped along with our own, so RuoloServer
                        // never receives an empty id from this list.
                        if (idDisp.isEmpty() || idDisp == proprioId) continue
                        RuoloServer.registraDispositivo(
                            idRete = idRete,
                            idDispositivo = idDisp,
                            nomeProposto = o.optString("nome"),
                            indirizzo = o.optString("ip").takeIf { it.isNotEmpty() },
                            versioneProtocollo =
                                if (o.has("protocolloVersione")) o.optInt("protocolloVersione", 1) else null
                        )
                    }
                    risposta.optJSONArray("roster")?.let { rosterJson ->
                        val riferimenti = (0 until rosterJson.length()).map { i ->
                            val o = rosterJson.getJSONObject(i)
                            // Unlike the device list, roster entries with a missing id are passed
                            // on as empty strings.
                            o.optString("id") to o.optString("nome")
                        }
                        RuoloServer.aggiungiMembriRoster(idRete, riferimenti)
                    }
                }
            } catch (_: Exception) {
                // Server non raggiungibile: si riprova al prossimo giro di polling.
            }
        }.also { it.isDaemon = true }.start()
    }

    /**
     * Ricerca manuale dei dispositivi: ricerca immediata di Discovery, interrogazione del
     * catalogo del server attivo e verifica di ogni altro membro del roster della rete
     * attiva.
     */
    fun ricercaManuale() {
        Discovery.ricercaImmediata()
        interrogaCatalogoServer()
        Reti.leggiIdReteAttiva()?.let { idRete ->
            val proprioId = Identita.leggiIdDispositivo()
            // The roster includes this device, so it is filtered out before verification.
            RuoloServer.elencoRoster(idRete)
                .filter { it.idDispositivo != proprioId }
                .forEach { Discovery.verificaDispositivo(it.idDispositivo) }
        }
    }

    /**
     * Numero di candidati server trovati, appartenenti alla rete attiva, con priorita' di
     * candidatura inferiore alla nostra. Restituisce null se non siamo candidati o non
     * c'e' una rete attiva.
     */
    private fun calcolaPosizionePropriaCandidatura(): Int? {
        if (!Impostazioni.eCandidaturaServer()) return null
        val idRete = Reti.leggiIdReteAttiva() ?: return null
        val miaPriorita = Impostazioni.leggiPrioritaCandidaturaServer().valore
        val idNellaRete = RuoloServer.elencoDispositivi(idRete).map { it.idDispositivo }.toSet()
        // Only candidates registered in the active network count. With our priority at 5 and found
        // candidates at 2, 7 and 3, the result is 2.
        return Discovery.elencoTrovati().count {
            it.candidatoServer && it.idDispositivo in idNellaRete &&
                it.prioritaCandidatura < miaPriorita
        }
    }

    /**
     * Dopo la caduta del server tenta il failover sulla rete attiva; se la scelta ricade
     * su questo dispositivo, lo promuove a proprietario della rete e lo annuncia.
     */
    private fun tentaPromozioneAServer(idServerCaduto: String) {
        val idReteLocale = Reti.leggiIdReteAttiva() ?: return
        val proprioId = Identita.leggiIdDispositivo()
        // Only our own id is offered as a candidate, so the choice is either this device or
        // nothing.
        val scelta = Instradamento.tentaFailover(idReteLocale, idServerCaduto, listOf(proprioId))
        if (scelta == null || scelta != proprioId) return
        // The network is promoted to owner before the announcement is sent.
        Reti.promuoviAProprietario(idReteLocale)
        Discovery.inviaAnnuncioPromozioneServer(idReteLocale, proprioId, Identita.leggiNomeDispositivo())
        LogDiagnostico.registraEvento(
            dove = "GestoreApp",
            azione = "tentaPromozioneAServer",
            esito = LogDiagnostico.Esito.OK,
            dettaglio = "promosso a server della rete $idReteLocale dopo caduta di $idServerCaduto"
        )
    }

    /**
     * Vero se ci sono sessioni di trasferimento attive o invii in coda.
     */
    fun esistonoTrasferimentiAttiviOInCoda(): Boolean {
        // A single pending queue entry is enough to return true, even with no active session.
        return Trasferimento.esistonoSessioniAttive() || CodaInviiSospesi.elencoTuttiInAttesa().isNotEmpty()
    }

    /**
     * Ferma il servizio di ricezione e termina il processo dell'applicazione.
     */
    fun esciApplicazione(contesto: Context) {
        contesto.stopService(Intent(contesto, ServizioRicezione::class.java))
        // The process ends here, so no code after this call runs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

}
