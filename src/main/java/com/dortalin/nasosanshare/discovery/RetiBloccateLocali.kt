package com.dortalin.nasosanshare.discovery

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Elenco locale delle reti bloccate per l'ingresso tramite invito.
 *
 * Ogni voce e' permanente oppure ha una scadenza (cooldown temporaneo);
 * l'elenco e' persistito come JSON in un file di prefs dedicato.
 */
object RetiBloccateLocali {

    data class ReteBloccata(
        val idRete: String,
        val nomeRete: String,
        /** null = esclusione permanente, scadenza = cooldown temporaneo. */
        val scadenzaMillis: Long?,
        /** Istante del blocco. */
        val bloccataDaEpochMs: Long = System.currentTimeMillis()
    )

    private const val prefsnome = "retibloccateprefs"
    private const val chiaveelenco = "elencobloccati"

    /** Durata in ore del cooldown temporaneo. */
    private const val oreCooldownRifiuto = 24

    private val elenco = ConcurrentHashMap<String, ReteBloccata>()
    private var prefs: SharedPreferences? = null

    fun inizializza(contesto: Context) {
        if (prefs != null) return
        val p = contesto.applicationContext.getSharedPreferences(prefsnome, Context.MODE_PRIVATE)
        prefs = p
        // Expired entries are loaded too; they are dropped later, on lookup.
        val json = p.getString(chiaveelenco, null) ?: return
        if (json.isBlank()) return
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val riga = ReteBloccata(
                idRete = obj.getString("idRete"),
                nomeRete = obj.getString("nomeRete"),
                scadenzaMillis = if (obj.isNull("scadenzaMillis")) null else obj.getLong("scadenzaMillis"),
                bloccataDaEpochMs = obj.optLong("bloccataDaEpochMs", System.currentTimeMillis())
            )
            elenco[riga.idRete] = riga
        }
    }

    private fun persisti() {
        val array = JSONArray()
        for (riga in elenco.values) {
            array.put(
                JSONObject()
                    .put("idRete", riga.idRete)
                    .put("nomeRete", riga.nomeRete)
                    .put("scadenzaMillis", riga.scadenzaMillis)
                    .put("bloccataDaEpochMs", riga.bloccataDaEpochMs)
            )
        }
        // A null expiry leaves the key out of the JSON, and isNull treats a missing key as null,
        // so permanent entries survive reload. Before inizializza, prefs is null and changes stay
        // in memory only.
        prefs?.edit()?.putString(chiaveelenco, array.toString())?.apply()
    }

    fun bloccaPermanente(idRete: String, nomeRete: String) {
        if (idRete.isBlank()) return
        elenco[idRete] = ReteBloccata(
            idRete = idRete,
            nomeRete = nomeRete,
            scadenzaMillis = null
        )
        persisti()
    }

    /**
     * Cooldown temporaneo: blocca l'ingresso in quella rete per
     * [oreCooldownRifiuto] ore, poi la voce scade da sola.
     *
     * Non retrocede una permanente esistente a un cooldown: se per quella
     * rete esiste gia' l'esclusione definitiva, resta tale.
     */
    fun bloccaTemporaneo(idRete: String, nomeRete: String) {
        if (idRete.isBlank()) return
        val esistente = elenco[idRete]
        // A permanent block is never downgraded, so a later refusal cannot turn an exclusion into
        // something that expires.
        if (esistente != null && esistente.scadenzaMillis == null) return
        // Any earlier cooldown is replaced, restarting the full window from now: 24 h = 24 ×
        // 3,600,000 = 86,400,000 ms.
        elenco[idRete] = ReteBloccata(
            idRete = idRete,
            nomeRete = nomeRete,
            scadenzaMillis = System.currentTimeMillis() + oreCooldownRifiuto.toLong() * 60L * 60L * 1000L
        )
        persisti()
    }

    fun sblocca(idRete: String) {
        // Prefs are written only when something was actually removed.
        if (elenco.remove(idRete) != null) persisti()
    }

    fun eBloccataPerInvito(idRete: String): Boolean {
        if (idRete.isBlank()) return false
        val riga = elenco[idRete] ?: return false
        val scadenza = riga.scadenzaMillis ?: return true
        val adesso = System.currentTimeMillis()
        if (scadenza > adesso) return true
        // Voce scaduta: la rimuove e aggiorna le prefs.
        elenco.remove(idRete)
        persisti()
        return false
    }

    fun elenco(): List<ReteBloccata> {
        val adesso = System.currentTimeMillis()
        // Expired entries are hidden but kept in the map until eBloccataPerInvito meets them.
        return elenco.values
            .filter { it.scadenzaMillis == null || it.scadenzaMillis > adesso }
            .sortedBy { it.nomeRete }
    }
}
