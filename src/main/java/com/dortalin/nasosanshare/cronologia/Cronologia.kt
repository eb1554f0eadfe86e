/*
 * Keeps a newest-first list of transfer records in memory and mirrors it to private
 * SharedPreferences as a JSON array. inizializza must run before any other call, because it binds
 * the preferences and loads the stored list. registraVoce, elencoVoci and svuotaCronologia then
 * share that list under the object's monitor. Each change rewrites the whole array, and nothing is
 * recorded while Impostazioni reports history as disabled.
 */
package com.dortalin.nasosanshare.cronologia

import android.content.Context
import android.content.SharedPreferences

import com.dortalin.nasosanshare.impostazioni.Impostazioni

import org.json.JSONArray
import org.json.JSONObject

/**
 * Storico dei trasferimenti (inviati e ricevuti), con completati, rifiutati e
 * falliti, persistito in [SharedPreferences] come array JSON.
 */
object Cronologia {

    enum class Direzione { INVIATO, RICEVUTO }
    enum class Esito { COMPLETATO, RIFIUTATO, FALLITO }

    data class VoceCronologia(
        val idSessione: String,
        val idAltroDispositivo: String,
        val nomeAltroDispositivo: String,
        val direzione: Direzione,
        val nomiFile: List<String>,
        val byteTotali: Long,
        val esito: Esito,
        val timestamp: Long = System.currentTimeMillis()
    )

    private const val nomepreferenze = "cronologiaprefs"
    private const val chiavevoci = "voci"
    // Il più recente è il primo della lista: si scarta sempre l'ultima.
    private const val numeroMassimoVoci = 500

    /**
     * Unset until inizializza runs, so persisting before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferenze: SharedPreferences
    private val voci = mutableListOf<VoceCronologia>()

    @Synchronized
    fun inizializza(contesto: Context) {
        preferenze = contesto.getSharedPreferences(nomepreferenze, Context.MODE_PRIVATE)
        caricaVoci()
    }

    // Una qualsiasi voce non leggibile azzera l'intera cronologia caricata.
    private fun caricaVoci() {
        voci.clear()
        try {
            // A missing key is not an error: the list simply stays empty.
            val jsonSalvato = preferenze.getString(chiavevoci, null) ?: return
            val array = JSONArray(jsonSalvato)
            for (indice in 0 until array.length()) {
                val objectJson = array.getJSONObject(indice)
                val elencoNomiFile = buildList {
                    val arrayFile = objectJson.getJSONArray("nomiFile")
                    for (i in 0 until arrayFile.length()) {
                        add(arrayFile.getString(i))
                    }
                }
                voci.add(
                    VoceCronologia(
                        idSessione = objectJson.getString("idSessione"),
                        idAltroDispositivo = objectJson.getString("idAltroDispositivo"),
                        nomeAltroDispositivo = objectJson.getString("nomeAltroDispositivo"),
                        direzione = Direzione.valueOf(objectJson.getString("direzione")),
                        nomiFile = elencoNomiFile,
                        byteTotali = objectJson.getLong("byteTotali"),
                        esito = Esito.valueOf(objectJson.getString("esito")),
                        timestamp = objectJson.getLong("timestamp")
                    )
                )
            }
        } catch (eccezione: Exception) {
            voci.clear()
        }
    }

    /**
     * Writes the same keys caricaVoci reads, with enums stored by name, so a saved entry loads
     * back with equal fields.
     */
    private fun persisti() {
        val array = JSONArray()
        voci.forEach { voce ->
            val objectJson = JSONObject()
                .put("idSessione", voce.idSessione)
                .put("idAltroDispositivo", voce.idAltroDispositivo)
                .put("nomeAltroDispositivo", voce.nomeAltroDispositivo)
                .put("direzione", voce.direzione.name)
                .put("nomiFile", JSONArray().apply { voce.nomiFile.forEach { put(it) } })
                .put("byteTotali", voce.byteTotali)
                .put("esito", voce.esito.name)
                .put("timestamp", voce.timestamp)
            array.put(objectJson)
        }
        // apply() saves asynchronously, so the call can return before the data reaches disk.
        preferenze.edit().putString(chiavevoci, array.toString()).apply()
    }

    @Synchronized
    fun registraVoce(voce: VoceCronologia) {
        // While history is off, the entry is neither kept in memory nor saved, and existing
        // entries are left as they are.
        if (!Impostazioni.eCronologiaAttiva()) return
        // Inserting at index 0 keeps the newest first. With 500 entries, a new one makes 501, and
        // the loop removes index 500, the oldest.
        voci.add(0, voce)
        while (voci.size > numeroMassimoVoci) {
            voci.removeAt(voci.size - 1)
        }
        persisti()
    }

    /** Più recenti in cima. Restituisce una copia difensiva. */
    @Synchronized
    fun elencoVoci(): List<VoceCronologia> = voci.toList()

    @Synchronized
    fun svuotaCronologia() {
        voci.clear()
        // Saves an empty array rather than removing the key, so the next load finds zero entries.
        persisti()
    }
}
