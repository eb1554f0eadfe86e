/*
 * Keeps a technical diagnostic log as an in-memory list of entries mirrored to a JSON array file
 * in a "log" folder under the app's files directory. inizializza must run first: it sets the file,
 * the app version and a new session id, then reloads the saved entries. registraEvento appends an
 * entry only while Impostazioni reports the technical log active, trims old OK entries past the
 * limit, then rewrites the whole file. inizializza, nuovaSessione, registraEvento, elencoVoci and
 * svuotaFileLog are synchronized on the object, so they share the list and session id under one
 * lock.
 */
package com.dortalin.nasosanshare.logdiagnostico

import android.content.Context
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object LogDiagnostico {

    private const val nomefile = "log_nasosanshareandroid.json"
    /**
     * Set only by inizializza; ottieniFileLog throws UninitializedPropertyAccessException if it is
     * called before then.
     */
    private lateinit var fileLog: File

    // Limite massimo di voci conservate (quelle più vecchie e riuscite vengono scartate).
    var numeroMassimoVoci: Int = 500

    enum class Esito { OK, ERRORE, WARN }

    data class VoceLog(
        val dataOra: String,
        val sessione: String,
        val versione: String,
        val dove: String,
        val azione: String,
        val esito: Esito,
        val dettaglio: String
    )

    /**
     * Holds the millisecond timestamp as a string and is stamped on every new entry, so entries
     * can be grouped by session.
     */
    private var idSessioneCorrente: String = ""
    private var versioneApp: String = "?"

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the output is
     * local time to the second, with no zone.
     */
    private val formatoDataOra: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY) }

    private val voci = mutableListOf<VoceLog>()

    // Inizializza il log: va chiamato prima di usare il file di log.
    @Synchronized
    fun inizializza(contesto: Context, versioneApp: String) {
        this.versioneApp = versioneApp
        val cartella = File(contesto.filesDir, "log")
        if (!cartella.exists()) {
            cartella.mkdirs()
        }
        fileLog = File(cartella, nomefile)
        idSessioneCorrente = System.currentTimeMillis().toString()
        caricaVoci()
    }

    private fun caricaVoci() {
        voci.clear()
        try {
            val f = fileLog
            if (!f.exists()) return
            val testo = f.readText()
            if (testo.isBlank()) return
            // Any failure here (bad JSON, a missing key, an unknown esito name) falls to the
            // catch, which empties the list instead of keeping a partial load.
            val array = JSONArray(testo)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                voci.add(
                    VoceLog(
                        dataOra = o.getString("data_ora"),
                        sessione = o.getString("sessione"),
                        versione = o.getString("versione"),
                        dove = o.getString("dove"),
                        azione = o.getString("azione"),
                        esito = Esito.valueOf(o.getString("esito")),
                        dettaglio = o.getString("dettaglio")
                    )
                )
            }
        } catch (_: Exception) {
            voci.clear()
        }
    }

    private fun persisti() {
        // Before inizializza there is no file, so nothing is written and entries stay only in
        // memory.
        if (!::fileLog.isInitialized) return
        try {
            val array = JSONArray()
            for (v in voci) {
                array.put(
                    JSONObject()
                        .put("data_ora", v.dataOra)
                        .put("sessione", v.sessione)
                        .put("versione", v.versione)
                        .put("dove", v.dove)
                        .put("azione", v.azione)
                        .put("esito", v.esito.name)
                        .put("dettaglio", v.dettaglio)
                )
            }
            // The full array is rewritten on every call, so the cost grows with the number of
            // entries.
            fileLog.writeText(array.toString())
        } catch (_: Exception) {
            // Gli errori di scrittura vengono ignorati.
        }
    }

    // Avvia una nuova sessione di log.
    @Synchronized
    fun nuovaSessione() {
        idSessioneCorrente = System.currentTimeMillis().toString()
        // The session id is refreshed even when the log is off; entries are cleared and the file
        // rewritten only when it is on.
        if (!Impostazioni.eLogTecnicoAttivo()) return
        // Con il log attivo, la nuova sessione azzera le voci.
        voci.clear()
        persisti()
    }

    // Accoda una voce. Se il limite di voci viene superato, le voci più vecchie
    // con esito OK vengono scartate; le voci con errore/warning non vengono mai scartate.
    @Synchronized
    fun registraEvento(dove: String, azione: String, esito: Esito, dettaglio: String) {
        if (!Impostazioni.eLogTecnicoAttivo()) return
        val ora = formatoDataOra.get().format(Date())
        voci.add(
            VoceLog(
                dataOra = ora,
                sessione = idSessioneCorrente,
                versione = versioneApp,
                dove = dove,
                azione = azione,
                esito = esito,
                dettaglio = dettaglio
            )
        )
        applicaLimiteVoci()
        persisti()
    }

    private fun applicaLimiteVoci() {
        if (voci.size <= numeroMassimoVoci) return
        val indiciDaScartare = mutableSetOf<Int>()
        // Example: with a limit of 500 and 503 entries, 3 must go, and the loop picks the 3 oldest
        // OK entries. If fewer OK entries exist, only those are removed and the list stays above
        // the limit.
        val daScartare = voci.size - numeroMassimoVoci
        var scartate = 0
        // Scorre dalla più vecchia e scarta solo le voci riuscite.
        for (i in voci.indices) {
            if (scartate >= daScartare) break
            if (voci[i].esito == Esito.OK) {
                indiciDaScartare.add(i)
                scartate++
            }
        }
        if (indiciDaScartare.isEmpty()) return
        val nuove = voci.filterIndexed { i, _ -> i !in indiciDaScartare }
        voci.clear()
        voci.addAll(nuove)
    }

    // Restituisce una copia dell'elenco delle voci di log.
    @Synchronized
    fun elencoVoci(): List<VoceLog> = voci.toList()

    fun fileLogEsiste(): Boolean =
        ::fileLog.isInitialized && fileLog.exists()

    fun ottieniFileLog(): File =
        fileLog

    @Synchronized
    fun svuotaFileLog() {
        try {
            if (::fileLog.isInitialized && fileLog.exists()) {
                fileLog.delete()
            }
        } catch (_: Exception) {
        }
        // The list is cleared even when the file was never set or could not be deleted; the next
        // persisti recreates the file.
        voci.clear()
    }
}
