package com.dortalin.nasosanshare.instradamento

import android.content.Context
import android.content.SharedPreferences

import com.dortalin.nasosanshare.Strade
import com.dortalin.nasosanshare.TipoStrada

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject

object PercorsiNoti {

    // Chiave di persistenza in SharedPreferences
    private const val chiavepercorsinoti = "percorsinoti"

    // Fallimenti consecutivi giornalieri per elemento
    private const val chiavefallimenti = "fallimentiip"

    // Giorni di fallimenti oltre i quali i percorsi vengono cancellati
    private const val giornifallimentopulizia = 3

    // Mappa percorsi noti: idDispositivo -> lista percorsi ordinata per priorità
    private val percorsiPerDispositivo = ConcurrentHashMap<String, MutableList<Instradamento.PercorsoDispositivo>>()

    // Mappa percorso in uso: idDispositivo -> percorso attualmente utilizzato
    private val percorsoInUsoPerDispositivo = ConcurrentHashMap<String, Instradamento.PercorsoDispositivo>()

    // Contesto e preferenze condivise per persistenza elementi
    private var contestoApp: Context? = null
    private var preferenze: SharedPreferences? = null
    private var percorsiCaricati = false

    // Fallimenti giornalieri per elemento (persistenti)
    private class Fallimento(var giorni: Int, var ultimoGiorno: String)

    private val fallimentiPerDispositivo = ConcurrentHashMap<String, Fallimento>()

    fun inizializza(contestoApplicazione: Context, preferenzeCondivise: SharedPreferences) {
        contestoApp = contestoApplicazione
        preferenze = preferenzeCondivise
    }

    // Lazy load percorsi da SharedPreferences solo alla prima esigenza
    private fun assicuraPercorsiCaricati() {
        if (percorsiCaricati) return
        // The flag is set before reading, so loading runs at most once. If this first call happens
        // before inizializza, nothing is ever loaded, and a malformed stored value is not retried.
        percorsiCaricati = true
        val prefs=preferenze?:return
            val fjson = prefs.getString(chiavefallimenti, null)
        if (fjson != null) {
            // On a parse error, the entries read so far are kept and the rest of the stored value
            // is skipped.
            try {

                val obj = JSONObject(fjson)

                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                        val fo = obj.getJSONObject(key)
                        val giorni = fo.optInt("giorni")
                        val ultimo = fo.optString("ultimogiorno")
                        fallimentiPerDispositivo[key] = Fallimento(giorni, ultimo)
                }

            }
            catch (_: Exception) {}
        }
        val json = prefs.getString(chiavepercorsinoti, null)
        if (json != null) {
            try {
                val jo = JSONObject(json)
                jo.keys().forEach { key ->
                    val jArr = jo.getJSONArray(key)
                    val list = CopyOnWriteArrayList<Instradamento.PercorsoDispositivo>()
                    for (i in 0 until jArr.length()) {
                        val o = jArr.getJSONObject(i)
                        val ip = o.getString("indirizzo")
                        val pri = o.getInt("priorita")
                        val pre = if (o.has("prefisso")) o.getString("prefisso") else prefissoDa(pri, ip)
                        list.add(Instradamento.PercorsoDispositivo(ip, pri, pre))
                    }
                    percorsiPerDispositivo[key] = list
                }
            } catch (_: Exception) {}
        }
    }

    private fun persistiPercorsi() {
        val prefs = preferenze ?: return
        val jo = JSONObject()
        percorsiPerDispositivo.forEach { (key, list) ->
            val jArr = JSONArray()
            list.forEach {
                jArr.put(JSONObject().put("indirizzo", it.indirizzo).put("priorita", it.priorita).put("prefisso", it.prefisso))
            }
            jo.put(key, jArr)
        }
        prefs.edit().putString(chiavepercorsinoti, jo.toString()).apply()
    }

    // Derivazione del prefisso di rete: i primi tre ottetti per priorità inferiori a 2, vuoto altrimenti
    private fun prefissoDa(priorita: Int, indirizzo: String): String {
        if (priorita >= 2) return ""
        // The port after ":" is dropped first. Anything that does not split into exactly four
        // dotted parts, such as an IPv6 form, gives an empty prefix.
        val octs = indirizzo.substringBefore(":").split(".")
        return if (octs.size == 4) "${octs[0]}.${octs[1]}.${octs[2]}" else ""
    }

    // Registra o aggiorna un percorso noto valido per un dispositivo.
    // La chiave di unicità è (priorita, prefisso): una sola voce per fascia e sottorete
    // locale, il cui indirizzo più recente sovrascrive il precedente per quella stessa rete.
    fun registraPercorso(idDispositivo: String, indirizzo: String, priorita: Int) {
        assicuraPercorsiCaricati()
        val prefisso = prefissoDa(priorita, indirizzo)
        val list = percorsiPerDispositivo.getOrPut(idDispositivo) { CopyOnWriteArrayList() }
        // Priority 2 and above always has an empty prefix, so each device keeps at most one such
        // entry per priority.
        val esistente = list.firstOrNull { it.priorita == priorita && it.prefisso == prefisso }
        var qualcosaCambiato = false
        if (esistente == null) {
            list.add(Instradamento.PercorsoDispositivo(indirizzo, priorita, prefisso))
            qualcosaCambiato = true
        } else if (esistente.indirizzo != indirizzo) {
            // The copy keeps the priority and prefix, so the uniqueness key is unchanged.
            list[list.indexOf(esistente)] = esistente.copy(indirizzo = indirizzo)
            qualcosaCambiato = true
        }
        // This keeps the list ordered with the lowest priority number first, which is the order
        // percorsiDispositivo returns.
        if (list.size > 1) list.sortBy { it.priorita }
        if (qualcosaCambiato) persistiPercorsi()
    }

    // Rimuove un percorso (indirizzo coincidente) e l'eventuale percorso in uso dalla relativa mappa
    fun rimuoviPercorso(idDispositivo: String, indirizzo: String) {
        assicuraPercorsiCaricati()
        val rimosso = percorsiPerDispositivo[idDispositivo]?.removeAll { it.indirizzo == indirizzo } ?: false
        if (percorsoInUsoPerDispositivo[idDispositivo]?.indirizzo == indirizzo)
            percorsoInUsoPerDispositivo.remove(idDispositivo)
        if (rimosso) persistiPercorsi()
    }

    private fun persistiFallimenti() {
        val prefs=preferenze?:return
        val jo = JSONObject()
        fallimentiPerDispositivo.forEach { (key, f) ->
            jo.put(key, JSONObject().put("giorni", f.giorni).put("ultimogiorno", f.ultimoGiorno))
        }
        prefs.edit().putString(chiavefallimenti, jo.toString()).apply()
    }

    // Contatore dei fallimenti incrementato al più una volta per giorno (oggi diverso dall'ultimo registrato):
    // alla soglia i percorsi del dispositivo vengono rimossi insieme al fallimento.
    fun registraFallimentoTotale(idDispositivo: String, oggi: String) {
        if (idDispositivo.isEmpty()) return
        assicuraPercorsiCaricati()
        val f = fallimentiPerDispositivo.getOrPut(idDispositivo) { Fallimento(0, "") }
        // A second failure on the same day is ignored. Only a successful contact resets the count,
        // so three failing days that are not consecutive still reach the threshold.
        if (f.ultimoGiorno == oggi) return
        f.giorni++
        f.ultimoGiorno = oggi
        if (f.giorni >= giornifallimentopulizia) {
            percorsiPerDispositivo.remove(idDispositivo)
            percorsoInUsoPerDispositivo.remove(idDispositivo)
            // Dropping the record restarts counting from zero at the next failure.
            fallimentiPerDispositivo.remove(idDispositivo)
            persistiPercorsi()
        }
        // This runs after the removal too, so the stored failures no longer include this device.
        persistiFallimenti()
    }

    // Azzera i fallimenti del dispositivo dopo un contatto riuscito
    fun registraContattoRiuscito(idDispositivo: String) {
        if (idDispositivo.isEmpty()) return
        assicuraPercorsiCaricati()
        if (fallimentiPerDispositivo.remove(idDispositivo) != null) persistiFallimenti()
    }

    // Restituisce una copia di tutti i percorsi noti del dispositivo
    fun percorsiDispositivo(idDispositivo: String): List<Instradamento.PercorsoDispositivo> {
        assicuraPercorsiCaricati()
        return percorsiPerDispositivo[idDispositivo]?.toList() ?: emptyList()
    }

    // Percorsi correnti del dispositivo, già filtrati contro le strade attive:
    // - priorita 2 o superiore: sempre valida, il prefisso è vuoto
    // - priorita 0 / 1: il prefisso di rete deve corrispondere a una strada attiva;
    //   fa eccezione la priorita 1 quando è attiva almeno una VPN (vpnAttiva)
    fun percorsiCorrenti(idDispositivo: String): List<Instradamento.PercorsoDispositivo> {
        assicuraPercorsiCaricati()
        val pn = percorsiPerDispositivo[idDispositivo] ?: return emptyList()
        val strade = contestoApp?.let { Strade.elencoAttive(it) } ?: emptyList()
        // Routes at priority 0 and 1 are kept only if their prefix belongs to an active road. With
        // no context, there are no active roads.
        val prefissiAttivi = strade.map { it.prefisso }.toHashSet()
        val vpnAttiva = strade.any { it.tipo == TipoStrada.VPN }
        return pn.filter { p ->
            p.priorita >= 2 || p.prefisso in prefissiAttivi ||
                (p.priorita == 1 && vpnAttiva)
        }.sortedBy { it.priorita }
    }

    // Percorso di priorità più alta ancora valido, dati i percorsi noti e le strade attive correnti
    fun percorsoMigliore(idDispositivo: String): Instradamento.PercorsoDispositivo? =
        percorsiCorrenti(idDispositivo).firstOrNull()

    // Indirizzi (senza porta) dei percorsi correnti a priorità 1 di ogni dispositivo,
    // da usare come candidati per il sondaggio.
    fun candidatiSondaggioIndirizziNoti(): List<String> {
        assicuraPercorsiCaricati()
        val risultato = mutableListOf<String>()
        percorsiPerDispositivo.keys.forEach { idDispositivo ->
            percorsiCorrenti(idDispositivo).forEach { percorso ->
                if (percorso.priorita == 1) {
                    risultato.add(percorso.indirizzo.substringBeforeLast(":"))
                }
            }
        }
        return risultato
    }

    // Numero di dispositivi con almeno un percorso diretto (priorità 0) noto.
    fun numeroPercorsiDiretti(): Int {
        assicuraPercorsiCaricati()
        return percorsiPerDispositivo.count { (_, percorsi) ->
            percorsi.any { it.priorita == 0 }
        }
    }

    // Registra il percorso attualmente in uso per un dispositivo.
    fun impostaPercorsoInUso(idDispositivo: String, percorso: Instradamento.PercorsoDispositivo) {
        percorsoInUsoPerDispositivo[idDispositivo] = percorso
    }

    // Restituisce il percorso attualmente in uso per un dispositivo
    fun leggiPercorsoInUso(idDispositivo: String): Instradamento.PercorsoDispositivo? =
        percorsoInUsoPerDispositivo[idDispositivo]

    // Verifica se il percorso corrente deve essere sostituito in base alla priorità
    fun eSostituzionePercorsoNecessaria(idDispositivo: String, nuovaPriorita: Int): Boolean {
        val attuale = percorsoInUsoPerDispositivo[idDispositivo] ?: return true
        // A lower number is better. An equal priority never triggers a switch, and having no route
        // in use always does.
        return nuovaPriorita < attuale.priorita
    }

    // --- Riverifica periodica ---

    // Intervallo di riverifica in millisecondi
    var intervalloRiverificaMillis: Long = 30_000L

    private var threadRiverifica: Thread? = null

    // Riverifica periodicamente i percorsi per utilizzare quello con priorità più alta disponibile.
    // per ogni dispositivo, controlla se è disponibile un percorso con numero di priorità minore
    // rispetto a quello attualmente in uso e, se trovato, lo sostituisce
    // invocando il callback con l'id dispositivo e il percorso migliorato.
    fun avviaRiverificaPeriodica(alPercorsoMigliorato: (idDispositivo: String, percorso: Instradamento.PercorsoDispositivo) -> Unit) {
        // Only one thread runs. A later call with a different callback is ignored until
        // fermaRiverificaPeriodica is called.
        if (threadRiverifica != null) return
        threadRiverifica = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // The wait comes first, so the first check happens one interval after start.
                    // The interval is read again on each loop, so changes apply from the next
                    // cycle.
                    Thread.sleep(intervalloRiverificaMillis)
                    assicuraPercorsiCaricati()
                    for (idDispositivo in percorsiPerDispositivo.keys) {
                        // Like percorsoMigliore, only routes still valid on the active roads count.
                        val percorsoMigliore = percorsiCorrenti(idDispositivo).firstOrNull() ?: continue
                        if (eSostituzionePercorsoNecessaria(idDispositivo, percorsoMigliore.priorita)) {
                            percorsoInUsoPerDispositivo[idDispositivo] = percorsoMigliore
                            // The callback runs on this background thread, not on the caller's
                            // thread.
                            alPercorsoMigliorato(idDispositivo, percorsoMigliore)
                        }
                    }
                }
            } catch (_: InterruptedException) {
                // Terminazione normale del thread
            }
        }.apply { isDaemon = true; start() }
    }

    // Ferma la riverifica periodica
    fun fermaRiverificaPeriodica() {
        threadRiverifica?.interrupt()
        // Clearing the reference allows a later restart. The old thread exits at its next sleep.
        threadRiverifica = null
    }
}
