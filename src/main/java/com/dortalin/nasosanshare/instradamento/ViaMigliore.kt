package com.dortalin.nasosanshare.instradamento

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.json.JSONObject

/**
 * Scelta della via migliore verso un dispositivo. Tiene una baseline di velocita' per fascia
 * di priorita': una misura sotto la meta' del solito segnala un rallentamento pesante.
 *
 * [baseline] non denota una costante della classe bensi' i valori di fabbrica quando non c'e'
 * storico: a runtime diventa adattiva. Ogni 5 campioni si ricalcola la nuova
 * attesa come media tra quella precedente e la media della finestra. Se la finestra appare
 * anomala (scarto > 35% dall'attesa) non si aggiorna subito: si attende una seconda finestra e
 * si applica solo se anche quella e' anomala nello stesso senso, dimodoche' un picco isolato
 * non avvelena la baseline.
 */
object ViaMigliore {

    private const val nomepreferenze = "viamiglioreprefs"
    private const val chiavebaseline = "baseline"
    private const val sogliaScostamentoAnomalia = 0.35

    /** Intervallo fra le verifiche periodiche. */
    const val intervalloControlloPeriodicoMillis = 60_000L

    /** Eventi di rete per dispositivo oltre i quali la soglia si considera raggiunta. */
    private const val sogliaEventiRete = 4

    /**
     * Set by inizializza. Saving a baseline before that call throws, because the property is
     * still unset.
     */
    private lateinit var preferenze: SharedPreferences

    /** Dati della fascia: attesa adattiva e, se presente, un'anomalia in attesa di conferma. */
    private data class BaselinePriorita(
        var attesaKbs: Double,
        var anomaliaSospesaKbs: Double? = null
    )

    /** Baseline per fascia di priorita' (chiave = priorita' dell'interfaccia). */
    private val baseline: MutableMap<Int, BaselinePriorita> = mutableMapOf(
        0 to BaselinePriorita(2000.0),
        1 to BaselinePriorita(300.0),
        2 to BaselinePriorita(100.0)
    )

    /** Campioni di velocita' raccolti dal vivo, per fascia. */
    private val campioniCorrenti = ConcurrentHashMap<Int, MutableList<Double>>()

    /** Eventi di rete registrati per dispositivo. */
    private val eventiPerDispositivo = ConcurrentHashMap<String, Int>()

    fun inizializza(contesto: Context) {
        preferenze = contesto.getSharedPreferences(nomepreferenze, Context.MODE_PRIVATE)
        caricaBaseline()
    }

    private fun caricaBaseline() {
        // With nothing stored, the factory values stay in place.
        val json = preferenze.getString(chiavebaseline, null) ?: return
        val obj = JSONObject(json)
        // Only fasce 0, 1 and 2 are read back. Other priorities written by salvaBaseline are
        // not restored.
        for (priorita in listOf(0, 1, 2)) {
            val chiave = priorita.toString()
            if (!obj.has(chiave)) continue
            val voce = obj.getJSONObject(chiave)
            // A missing attesaKbs keeps the value already held for that fascia.
            baseline[priorita] = BaselinePriorita(
                voce.optDouble("attesaKbs", baseline[priorita]?.attesaKbs ?: 100.0),
                if (voce.has("anomaliaSospesaKbs")) voce.getDouble("anomaliaSospesaKbs") else null
            )
        }
    }

    private fun salvaBaseline() {
        val obj = JSONObject()
        for ((priorita, valori) in baseline) {
            val voce = JSONObject().put("attesaKbs", valori.attesaKbs)
            if (valori.anomaliaSospesaKbs != null) {
                voce.put("anomaliaSospesaKbs", valori.anomaliaSospesaKbs)
            }
            obj.put(priorita.toString(), voce)
        }
        preferenze.edit().putString(chiavebaseline, obj.toString()).apply()
    }

    /** Velocita' attesa (KB/s) per una fascia di priorita'. */
    fun velocitaAttesa(priorita: Int): Double = baseline[priorita]?.attesaKbs ?: 100.0

    /** Vero se la velocita' misurata e' sotto la meta' del solito: rallentamento pesante. */
    fun eRallentamentoPesante(priorita: Int, kbsMisurato: Double): Boolean =
        kbsMisurato < velocitaAttesa(priorita) / 2.0

    /**
     * Registra un campione di velocita' per una fascia. Ogni 5 campioni
     * ricalcola l'attesa adattiva; si auto-protegge dalle finestre anomale come da kdoc.
     */
    @Synchronized
    fun registraCampione(priorita: Int, kbsMisurato: Double) {
        val elenco = campioniCorrenti.getOrPut(priorita) { CopyOnWriteArrayList() }
        elenco.add(kbsMisurato)
        // Below 5 samples nothing is recalculated or saved.
        if (elenco.size < 5) return

        val mediaFinestra = elenco.average()
        // Windows do not overlap, so the next one starts from empty.
        elenco.clear()
        // A fascia seen for the first time starts from its own window mean. That window deviates
        // by zero and leaves the expectation unchanged.
        val valori = baseline.getOrPut(priorita) { BaselinePriorita(mediaFinestra) }
        val attesa = valori.attesaKbs
        // The attesa > 0 check avoids dividing by zero, and with zero expectation no window counts
        // as anomalous. Example: attesa 2000 and window 1200 give 800/2000 = 0.4, which is above
        // 0.35.
        val anomalia = attesa > 0.0 &&
                abs(mediaFinestra - attesa) / attesa > sogliaScostamentoAnomalia

        when {
            !anomalia -> {
                // Finestra normale: aggiornamento adattivo (media attesa vecchia/nuova)
                // e azzeramento della eventuale anomalia sospesa.
                valori.attesaKbs = (attesa + mediaFinestra) / 2.0
                valori.anomaliaSospesaKbs = null
            }
            valori.anomaliaSospesaKbs == null -> {
                // Prima finestra anomala: si attende una conferma prima di toccare la baseline.
                valori.anomaliaSospesaKbs = mediaFinestra
            }
            else -> {
                // Seconda finestra anomala: si applica solo se concorda (stesso lato).
                val primaAnomalia = valori.anomaliaSospesaKbs!!
                // A positive product means both windows lie on the same side, and a window exactly
                // at the expectation never agrees. Example: attesa 300 with windows 150 and 120
                // gives 135, so the new attesa is 217.5.
                val stessoLato = (primaAnomalia - attesa) * (mediaFinestra - attesa) > 0
                if (stessoLato) {
                    val nuovaMedia = (primaAnomalia + mediaFinestra) / 2.0
                    valori.attesaKbs = (attesa + nuovaMedia) / 2.0
                }
                // The pending anomaly is dropped either way. Windows that disagree leave attesa
                // untouched.
                valori.anomaliaSospesaKbs = null
            }
        }
        salvaBaseline()
    }

    /** Registra un evento di rete per il dispositivo. */
    fun registraEvento(idDispositivo: String) {
        eventiPerDispositivo.merge(idDispositivo, 1, Int::plus)
    }

    /** Vero se il dispositivo ha registrato almeno [sogliaEventiRete] eventi. */
    fun eSogliaEventiRaggiunta(idDispositivo: String): Boolean =
        (eventiPerDispositivo[idDispositivo] ?: 0) >= sogliaEventiRete

    /** Azzera il contatore degli eventi del dispositivo. */
    fun azzeraEventi(idDispositivo: String) {
        // Removing the entry makes the device count as having zero events.
        eventiPerDispositivo.remove(idDispositivo)
    }
}
