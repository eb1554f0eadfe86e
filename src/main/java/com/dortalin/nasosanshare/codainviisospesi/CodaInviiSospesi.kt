/*
 * Keeps a queue of pending file sends in memory, keyed by session id, and mirrors it as a JSON
 * array in private SharedPreferences. inizializza must run before any method that changes the
 * queue, because it sets the lateinit preferences and reloads the stored entries. accoda adds an
 * entry whose first attempt is one interval ahead. Callers poll prontiPerTentativo and report each
 * outcome through registraTentativoFallito or registraTentativoRiuscito, which reschedule or drop
 * the entry. Every change rewrites the whole stored array.
 */
package com.dortalin.nasosanshare.codainviisospesi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object CodaInviiSospesi {
    private const val nomepreferenze = "codainviisospesiprefs"
    private const val chiavecoda = "coda"

    private lateinit var preferenze: SharedPreferences
    /**
     * Keyed by idSessione, so queueing the same id again replaces the earlier entry.
     */
    private val coda = ConcurrentHashMap<String, InvioSospeso>()

    /**
     * With the default of 10, an entry is removed when its tenth failure is recorded.
     */
    var numeroTentativiMax = 10
    var intervalloTentativiMillis = 30_000L
    var fallisciSubitoSeIrraggiungibile = false

    data class InvioSospeso(
        val idSessione: String,
        val idRete: String,
        val idDestinatario: String,
        var percorsiFile: List<String>,
        var tentativiEffettuati: Int = 0,
        var prossimoTentativoTimestamp: Long = 0L,
        val timestampCreazione: Long = System.currentTimeMillis()
    )

    fun inizializza(contesto: Context) {
        preferenze = contesto.getSharedPreferences(nomepreferenze, Context.MODE_PRIVATE)
        caricaCoda()
    }

    private fun caricaCoda() {
        coda.clear()
        // With no stored string the queue stays empty; a string that is not a JSON array makes
        // JSONArray throw out of inizializza.
        val json = preferenze.getString(chiavecoda, null) ?: return
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val percorsiArray = obj.getJSONArray("percorsiFile")
            val percorsi = mutableListOf<String>()
            for (j in 0 until percorsiArray.length()) {
                percorsi.add(percorsiArray.getString(j))
            }
            // Missing counters default to 0, so such entries are ready at once; a missing creation
            // time becomes the load time.
            val invio = InvioSospeso(
                idSessione = obj.getString("idSessione"),
                idRete = obj.getString("idRete"),
                idDestinatario = obj.getString("idDestinatario"),
                percorsiFile = percorsi,
                tentativiEffettuati = obj.optInt("tentativiEffettuati", 0),
                prossimoTentativoTimestamp = obj.optLong("prossimoTentativoTimestamp", 0L),
                timestampCreazione = obj.optLong("timestampCreazione", System.currentTimeMillis())
            )
            coda[invio.idSessione] = invio
        }
    }

    private fun persisti() {
        val array = JSONArray()
        for (invio in coda.values) {
            val percorsiArray = JSONArray()
            for (p in invio.percorsiFile) {
                percorsiArray.put(p)
            }
            val obj = JSONObject()
                .put("idSessione", invio.idSessione)
                .put("idRete", invio.idRete)
                .put("idDestinatario", invio.idDestinatario)
                .put("percorsiFile", percorsiArray)
                .put("tentativiEffettuati", invio.tentativiEffettuati)
                .put("prossimoTentativoTimestamp", invio.prossimoTentativoTimestamp)
                .put("timestampCreazione", invio.timestampCreazione)
            array.put(obj)
        }
        // apply writes asynchronously; the array is rebuilt from every current entry, so removals
        // disappear from storage too.
        preferenze.edit().putString(chiavecoda, array.toString()).apply()
    }

    fun accoda(
        idSessione: String,
        idRete: String,
        idDestinatario: String,
        percorsiFile: List<String>
    ): String {
        // A blank session id is replaced by a random UUID, so callers must keep the returned id
        // for later calls.
        val id = idSessione.ifBlank { UUID.randomUUID().toString() }
        // The first attempt is not due immediately but one interval later, for example 30,000 ms
        // after queueing with the default.
        val invio = InvioSospeso(
            idSessione = id,
            idRete = idRete,
            idDestinatario = idDestinatario,
            percorsiFile = percorsiFile,
            tentativiEffettuati = 0,
            prossimoTentativoTimestamp = System.currentTimeMillis() + intervalloTentativiMillis
        )
        coda[id] = invio
        persisti()
        return id
    }

    fun leggiInvio(idSessione: String): InvioSospeso? = coda[idSessione]

    fun elencoInAttesa(idRete: String): List<InvioSospeso> =
        coda.values.filter { it.idRete == idRete }

    fun elencoTuttiInAttesa(): List<InvioSospeso> = coda.values.toList()

    // Restituisce invii pronti per un nuovo tentativo
    fun prontiPerTentativo(): List<InvioSospeso> {
        val adesso = System.currentTimeMillis()
        // An entry whose timestamp equals the current time, or is 0, counts as ready.
        return coda.values.filter { it.prossimoTentativoTimestamp <= adesso }
    }

    // Restituisce true se l'invio va riprovato, false se non è in coda o è stato rimosso dalla coda
    fun registraTentativoFallito(idSessione: String, percorsiResidui: List<String>? = null): Boolean {
        val invio = coda[idSessione] ?: return false
        // A null or empty list keeps the previous paths, so an entry's path list is never emptied
        // here.
        if (percorsiResidui != null && percorsiResidui.isNotEmpty()) {
            invio.percorsiFile = percorsiResidui
        }
        // Example: with the maximum at 10, the count going from 9 to 10 removes the entry and
        // returns false instead of rescheduling.
        invio.tentativiEffettuati++
        if (invio.tentativiEffettuati >= numeroTentativiMax) {
            coda.remove(idSessione)
            persisti()
            return false
        }
        invio.prossimoTentativoTimestamp = System.currentTimeMillis() + intervalloTentativiMillis
        persisti()
        return true
    }

    /**
     * Removing an unknown id changes nothing in memory but still rewrites storage.
     */
    fun registraTentativoRiuscito(idSessione: String) {
        coda.remove(idSessione)
        persisti()
    }

    fun rimuoviDallaCoda(idSessione: String) {
        coda.remove(idSessione)
        persisti()
    }

    fun eSospesiSuRete(idRete: String): Boolean {
        return coda.values.any { it.idRete == idRete }
    }

    fun annullaSospesiSuRete(idRete: String) {
        // Ids are collected before removal, and storage is written once for the whole batch.
        val idDaRimuovere = coda.values.filter { it.idRete == idRete }.map { it.idSessione }
        for (id in idDaRimuovere) {
            coda.remove(id)
        }
        persisti()
    }
}
