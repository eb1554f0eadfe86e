package com.dortalin.nasosanshare.instradamento

import android.content.Context
import android.content.SharedPreferences
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Façade. Route calls go to PercorsiNoti unchanged. Server list, failover, fall detection and
 * relay state live here.
 */
object Instradamento {

    // ----- Percorsi multipli: delegati a PercorsiNoti -----

    data class PercorsoDispositivo(
        val indirizzo: String,
        val priorita: Int,
        // Prefisso di rete del percorso; vuoto se non noto.
        val prefisso: String = "",
    )

    fun registraPercorso(idDispositivo: String, indirizzo: String, priorita: Int) =
        PercorsiNoti.registraPercorso(idDispositivo, indirizzo, priorita)

    fun rimuoviPercorso(idDispositivo: String, indirizzo: String) =
        PercorsiNoti.rimuoviPercorso(idDispositivo, indirizzo)

    fun percorsiDispositivo(idDispositivo: String): List<PercorsoDispositivo> =
        PercorsiNoti.percorsiDispositivo(idDispositivo)

    fun percorsiCorrenti(idDispositivo: String): List<PercorsoDispositivo> =
        PercorsiNoti.percorsiCorrenti(idDispositivo)

    fun percorsoMigliore(idDispositivo: String): PercorsoDispositivo? =
        PercorsiNoti.percorsoMigliore(idDispositivo)

    fun candidatiSondaggioIndirizziNoti(): List<String> =
        PercorsiNoti.candidatiSondaggioIndirizziNoti()

    fun numeroPercorsiDiretti(): Int = PercorsiNoti.numeroPercorsiDiretti()

    fun impostaPercorsoInUso(idDispositivo: String, percorso: PercorsoDispositivo) =
        PercorsiNoti.impostaPercorsoInUso(idDispositivo, percorso)

    fun leggiPercorsoInUso(idDispositivo: String): PercorsoDispositivo? =
        PercorsiNoti.leggiPercorsoInUso(idDispositivo)

    fun eSostituzionePercorsoNecessaria(idDispositivo: String, nuovaPriorita: Int): Boolean =
        PercorsiNoti.eSostituzionePercorsoNecessaria(idDispositivo, nuovaPriorita)

    var intervalloRiverificaMillis: Long
        get() = PercorsiNoti.intervalloRiverificaMillis
        set(valore) { PercorsiNoti.intervalloRiverificaMillis = valore }

    fun avviaRiverificaPeriodica(alPercorsoMigliorato: (String, PercorsoDispositivo) -> Unit) =
        PercorsiNoti.avviaRiverificaPeriodica(alPercorsoMigliorato)

    fun fermaRiverificaPeriodica() = PercorsiNoti.fermaRiverificaPeriodica()

    private const val nomepreferenze = "instradamentoprefs"
    private const val chiaveserverati = "serverati"
    private const val chiaveidserverattivo = "idserverattivo"
    private const val chiaveprossimapriorita = "prossimapriorita"

    private lateinit var preferenze: SharedPreferences
    private val serverNoti = ConcurrentHashMap<String, ServerNoto>()
    private var idServerAttivo: String? = null
    private var prossimaPriorita: Int = 0

    /**
     * Call this before anything that persists. Otherwise the lateinit preferenze throws on first
     * access. PercorsiNoti is given the same preferences file, so both share one store.
     */
    fun inizializza(contesto: Context) {
        preferenze = contesto.getSharedPreferences(nomepreferenze, Context.MODE_PRIVATE)
        PercorsiNoti.inizializza(contesto.applicationContext, preferenze)
        caricaServerNoti()
        idServerAttivo = preferenze.getString(chiaveidserverattivo, null)
        prossimaPriorita = preferenze.getInt(chiaveprossimapriorita, 0)
    }

    private fun caricaServerNoti() {
        serverNoti.clear()
        // With no saved list the map stays empty. Malformed JSON or an entry without idDispositivo
        // throws here. With duplicate ids the later entry wins.
        val jsonSalvato = preferenze.getString(chiaveserverati, null) ?: return
        val array = JSONArray(jsonSalvato)
        for (indice in 0 until array.length()) {
            val oggetto = array.getJSONObject(indice)
            val noto = ServerNoto(
                idDispositivo = oggetto.getString("idDispositivo"),
                indirizzo = oggetto.optString("indirizzo", ""),
                ordinePriorita = oggetto.optInt("ordinePriorita", 0),
                fallimentiConsecutivi = oggetto.optInt("fallimentiConsecutivi", 0),
            )
            serverNoti[noto.idDispositivo] = noto
        }
    }

    private fun persisti() {
        val array = JSONArray()
        for (noto in serverNoti.values) {
            array.put(
                JSONObject()
                    .put("idDispositivo", noto.idDispositivo)
                    .put("indirizzo", noto.indirizzo)
                    .put("ordinePriorita", noto.ordinePriorita)
                    .put("fallimentiConsecutivi", noto.fallimentiConsecutivi)
            )
        }
        // The whole list is rewritten on every change. apply() writes to disk asynchronously.
        preferenze.edit()
            .putString(chiaveserverati, array.toString())
            .putString(chiaveidserverattivo, idServerAttivo)
            .putInt(chiaveprossimapriorita, prossimaPriorita)
            .apply()
    }

    // ----- Gestione dell'elenco dei server noti -----

    data class ServerNoto(
        val idDispositivo: String,
        var indirizzo: String,
        var ordinePriorita: Int,
        var fallimentiConsecutivi: Int = 0,
    )

    var sogliaFallimentiConsecutivi: Int = 5

    fun registraServerTrovato(idDispositivo: String, indirizzo: String) {
        // A known id only gets its new address. It keeps its original priority and failure count.
        val esistente = serverNoti[idDispositivo]
        if (esistente != null) {
            esistente.indirizzo = indirizzo
        } else {
            serverNoti[idDispositivo] = ServerNoto(
                idDispositivo = idDispositivo,
                indirizzo = indirizzo,
                ordinePriorita = prossimaPriorita,
                fallimentiConsecutivi = 0,
            )
            // Priorities only grow and are never reused after a removal, so sorting by them gives
            // discovery order.
            prossimaPriorita += 1
        }
        persisti()
    }

    fun elencoServerOrdinato(): List<ServerNoto> =
        serverNoti.values.sortedBy { it.ordinePriorita }

    fun leggiServer(idDispositivo: String): ServerNoto? = serverNoti[idDispositivo]

    // ----- Server attivo -----

    // Epoca del server attivo: si incrementa a ogni cambio di server. Il rilevamento caduta
    // la campiona prima di attendere e tenta il failover solo se e' rimasta invariata.
    private var epocaServerAttivo: Int = 0

    // Vero dopo un annuncio del server attivo in questa sessione; torna falso a ogni cambio
    // di server attivo.
    private var serverConfermatoSessione: Boolean = false

    fun impostaServerAttivo(idDispositivo: String) {
        // The epoch bumps and confirmation is cleared only on a real change. Re-setting the same
        // id leaves both alone.
        if (idServerAttivo != idDispositivo) {
            epocaServerAttivo += 1
            serverConfermatoSessione = false
        }
        idServerAttivo = idDispositivo
        serverNoti[idDispositivo]?.fallimentiConsecutivi = 0
        persisti()
    }

    fun leggiServerAttivo(): ServerNoto? = idServerAttivo?.let { serverNoti[it] }

    // Il server attivo e' confermato in questa sessione E sotto la soglia di fallimenti.
    fun serverAttivoRaggiungibile(): Boolean = serverConfermatoSessione &&
        (leggiServerAttivo()?.fallimentiConsecutivi ?: Int.MAX_VALUE) < sogliaFallimentiConsecutivi

    // Segnala un tentativo fallito verso un server della lista. Ritorna true se il server
    // raggiunge la soglia di fallimenti consecutivi. Se e' il server attivo in uso resta in
    // lista, altrimenti viene rimosso.
    fun registraTentativoFallito(idDispositivo: String, eServerAttivoInUso: Boolean): Boolean {
        // An unknown id counts nothing and persists nothing.
        val noto = serverNoti[idDispositivo] ?: return false
        noto.fallimentiConsecutivi += 1
        // With the default threshold of 5, the fifth consecutive failure returns true. An active
        // server in use is neither removed nor reset, so every later failure also returns true.
        val caduto = noto.fallimentiConsecutivi >= sogliaFallimentiConsecutivi
        if (!caduto) {
            persisti()
            return false
        }
        if (eServerAttivoInUso) {
            persisti()
            return true
        }
        // A removed server that was still the active id also clears the active id.
        serverNoti.remove(idDispositivo)
        if (idServerAttivo == idDispositivo) {
            idServerAttivo = null
        }
        persisti()
        return true
    }

    fun registraTentativoRiuscito(idDispositivo: String) {
        serverNoti[idDispositivo]?.fallimentiConsecutivi = 0
        persisti()
    }

    // ----- Failover gerarchico via candidatura -----

    // Se non c'e' un server attivo o e' proprio quello caduto, promuove il primo dei candidati
    // e segnala il conflitto quando i candidati sono piu' d'uno. Ritorna l'id del server
    // scelto, o null se il server attivo e' un altro o non ci sono candidati.
    fun tentaFailover(
        idRete: String,
        idServerCaduto: String,
        candidatiOrdinati: List<String>,
    ): String? {
        val attivo = leggiServerAttivo()
        // With no active server this passes for any idServerCaduto, including the empty id used at
        // bootstrap.
        if (attivo != null && attivo.idDispositivo != idServerCaduto) return null
        val scelto = candidatiOrdinati.firstOrNull() ?: return null
        if (candidatiOrdinati.size > 1) {
            RuoloServer.segnalaConflittoServer(idRete, candidatiOrdinati)
        }
        // This bumps the epoch when the chosen id differs, which stops other pending promotions.
        impostaServerAttivo(scelto)
        return scelto
    }

    // Attesa prima di promuoversi, proporzionale alla posizione del candidato: la posizione 0
    // non aspetta, la 1 aspetta un intervalloRetryMillis, e cosi' via.
    fun attesaPromozioneMillis(prioritaCandidato: Int): Long = prioritaCandidato * intervalloRetryMillis

    /**
     * Promotion wait example: position 2 waits 2 × 10000 = 20000 ms.
     */
    var intervalloRetryMillis: Long = 10_000L

    var maxRetryRavvicinati: Int = 5

    // Silenzio del server attivo oltre il quale un controllo conta come tentativo fallito.
    var sogliaSilenzioServerMillis: Long = 15_000L

    var intervalloControlloCadutaMillis: Long = 5_000L

    /**
     * Set when the object is first loaded, so silence is measured from then until the first
     * announcement.
     */
    private var ultimoAnnuncioServerAttivoMillis: Long = System.currentTimeMillis()

    /**
     * An announcement restarts the silence timer, confirms the session and zeroes the active
     * server's failures.
     */
    fun segnalaAnnuncioServerAttivo() {
        ultimoAnnuncioServerAttivoMillis = System.currentTimeMillis()
        serverConfermatoSessione = true
        leggiServerAttivo()?.let { registraTentativoRiuscito(it.idDispositivo) }
    }

    // Sorveglia la caduta del server attivo: quando tace oltre la soglia fino a raggiungere i
    // fallimenti consecutivi (o, senza server attivo, se il catalogo basta per partire),
    // attende in base alla propria posizione di candidatura e chiede il failover solo se nel
    // frattempo il server attivo non e' cambiato.
    fun avviaRilevamentoCadutaServer(
        contestoValido: () -> Boolean,
        posizionePropriaCandidatura: () -> Int?,
        eCatalogoSufficientePerBootstrap: () -> Boolean = { true },
        alFailoverDaTentare: (String) -> Unit,
    ) {
        // Only one detector runs. A second call while it runs does nothing.
        if (threadRilevamentoCaduta != null) return
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Sleeps first, so the first check comes one interval after start.
                    Thread.sleep(intervalloControlloCadutaMillis)
                    if (!contestoValido()) {
                        // Contesto non valido: il conteggio del silenzio riparte da adesso.
                        ultimoAnnuncioServerAttivoMillis = System.currentTimeMillis()
                        continue
                    }
                    val attivo = leggiServerAttivo()
                    val idCaduto: String
                    if (attivo != null) {
                        // The timer is not reset after a failure, so each check past the threshold
                        // adds one. Defaults with no prior failures: failures at about 20, 25, 30,
                        // 35 and 40 s of silence. The fifth one triggers failover.
                        if (System.currentTimeMillis() - ultimoAnnuncioServerAttivoMillis <= sogliaSilenzioServerMillis) continue
                        if (!registraTentativoFallito(attivo.idDispositivo, true)) continue
                        idCaduto = attivo.idDispositivo
                    } else {
                        if (!eCatalogoSufficientePerBootstrap()) continue
                        // The empty id stands for "no active server" and is accepted by
                        // tentaFailover.
                        idCaduto = ""
                    }
                    // A null position means this device is not a candidate, so this round is
                    // skipped.
                    val posizione = posizionePropriaCandidatura() ?: continue
                    // The epoch is sampled before waiting. If the active server changes during the
                    // wait, no failover is requested.
                    val epocaCampionata = epocaServerAttivo
                    Thread.sleep(attesaPromozioneMillis(posizione))
                    if (epocaServerAttivo == epocaCampionata) {
                        alFailoverDaTentare(idCaduto)
                    }
                }
            } catch (e: InterruptedException) {
                // Fermo il rilevamento: il thread termina.
            }
        }
        // Daemon, so the thread does not keep the process alive.
        thread.isDaemon = true
        threadRilevamentoCaduta = thread
        thread.start()
    }

    fun fermaRilevamentoCadutaServer() {
        // The interrupt wakes the sleep and the thread exits via InterruptedException. Clearing
        // the field lets a later start create a new thread.
        threadRilevamentoCaduta?.interrupt()
        threadRilevamentoCaduta = null
    }

    private var threadRilevamentoCaduta: Thread? = null

    // ----- Stato di trasferimento relay -----

    data class StatoTrasferimentoRelay(
        val idTrasferimento: String,
        val mittente: String,
        val destinatario: String,
        var byteTrasferiti: Long,
    )

    private val statiTrasferimentoRelay = ConcurrentHashMap<String, StatoTrasferimentoRelay>()

    fun aggiornaStatoRelay(stato: StatoTrasferimentoRelay) {
        /**
         * Replaces any earlier state with the same transfer id.
         */
        statiTrasferimentoRelay[stato.idTrasferimento] = stato
    }

    fun leggiStatoRelay(idTrasferimento: String): StatoTrasferimentoRelay? =
        statiTrasferimentoRelay[idTrasferimento]

    fun rimuoviStatoRelay(idTrasferimento: String) {
        statiTrasferimentoRelay.remove(idTrasferimento)
    }

    fun elencoStatiRelay(): List<StatoTrasferimentoRelay> =
        statiTrasferimentoRelay.values.toList()

    // Per ogni trasferimento tiene lo stato piu' avanzato (piu' byte trasferiti) fra quello
    // locale e quelli remoti.
    fun fondiStatiRelay(statiRemoti: List<StatoTrasferimentoRelay>) {
        for (stato in statiRemoti) {
            val attuale = statiTrasferimentoRelay[stato.idTrasferimento]
            // Strictly greater, so on a tie the local state stays. Unknown ids are always added,
            // and the remote object itself is stored.
            if (attuale == null || stato.byteTrasferiti > attuale.byteTrasferiti) {
                statiTrasferimentoRelay[stato.idTrasferimento] = stato
            }
        }
    }
}
