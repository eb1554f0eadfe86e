package com.dortalin.nasosanshare.identita

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

/**
 * Identità di rete.
 *
 * Logica pura: genera e persiste un UUID per dispositivo, espone il nome
 * leggibile e la versione di protocollo.
 *
 * - [protocolloVersione]: versione di protocollo che parlo.
 * - [versioneMinimaProtocollo]: la versione minima di protocollo accettata.
 */
object Identita {

    private const val prefsnome = "identitaprefs"
    private const val chiaveiddispositivo = "iddispositivo"
    private const val chiavenomedispositivo = "nomedispositivo"
    private const val chiavenomeconfermato = "nomeconfermato"

    /**
     * Versione di protocollo che parlo.
     */
    const val protocolloVersione: Int = 2

    /**
     * Versione minima di protocollo accettata.
     */
    const val versioneMinimaProtocollo: Int = 1

    /**
     * Verifica di compatibilita' sulla versione minima dichiarata dal peer:
     * compatibile se e' almeno 1 e non supera la versione che parlo.
     */
    fun eCompatibileProtocollo(versioneMinimaProtocolloRemota: Int): Boolean {
        // Only the peer's declared minimum is checked. A value from 1 to protocolloVersione
        // passes; 0, a negative value or a minimum above this device's version fails.
        return versioneMinimaProtocolloRemota in 1..protocolloVersione
    }

    /**
     * Il tipo di rete.
     */
    enum class TipoRete {
        DIRETTA,
        TRAMITEINTERNET
    }

    /**
     * UUID stabile di questo dispositivo (generato al primo avvio).
     */
    private var idDispositivo: String = ""

    /**
     * Nome leggibile di questo dispositivo.
     */
    private var nomeDispositivo: String = ""

    /**
     * True se l'utente ha già confermato il nome (anche accettando il default).
     * False al primo avvio.
     */
    private var nomeConfermato: Boolean = false

    private var prefs: SharedPreferences? = null

    fun inizializza(contesto: Context) {
        // Repeated calls do nothing, so the id and name are read from prefs only once per process.
        if (prefs != null) return
        val p = contesto.applicationContext.getSharedPreferences(prefsnome, Context.MODE_PRIVATE)
        prefs = p

        // UUID: generato una volta sola al primo avvio.
        val idEsistente = p.getString(chiaveiddispositivo, null)
        // A blank stored id is treated as missing and replaced. Once written, the same id is
        // returned on every later start.
        idDispositivo = if (idEsistente.isNullOrBlank()) {
            val nuovo = UUID.randomUUID().toString()
            p.edit().putString(chiaveiddispositivo, nuovo).apply()
            nuovo
        } else {
            idEsistente
        }

        // Nome: al primo avvio parte col nome del dispositivo (Build.MODEL).
        val nomeEsistente = p.getString(chiavenomedispositivo, null)
        nomeDispositivo = if (nomeEsistente.isNullOrBlank()) {
            // Build.MODEL can be null, so the fixed fallback keeps the name from being empty.
            val modello = Build.MODEL ?: "Dispositivo"
            p.edit().putString(chiavenomedispositivo, modello).apply()
            modello
        } else {
            nomeEsistente
        }

        // Il flag di conferma persiste: al primo avvio (chiave assente) è false.
        nomeConfermato = p.getBoolean(chiavenomeconfermato, false)
    }

    /**
     * Before inizializza, both getters return an empty string.
     */
    fun leggiIdDispositivo(): String = idDispositivo

    fun leggiNomeDispositivo(): String = nomeDispositivo

    fun impostaNomeDispositivo(nuovoNome: String) {
        val pulito = nuovoNome.trim()
        // A blank name is ignored and the previous name stays. Without prefs, the change is kept
        // in memory only.
        if (pulito.isEmpty()) return
        nomeDispositivo = pulito
        prefs?.edit()?.putString(chiavenomedispositivo, pulito)?.apply()
    }

    /**
     * True se l'utente ha già confermato il proprio nome almeno una volta.
     */
    fun eNomeConfermato(): Boolean = nomeConfermato

    /**
     * Conferma esplicita del nome da parte dell'utente: salva il nome e
     * marca il dispositivo come configurato.
     */
    fun confermaNomeDispositivo(nome: String) {
        impostaNomeDispositivo(nome)
        // The flag is set even when the given name was blank and left unchanged.
        nomeConfermato = true
        prefs?.edit()?.putBoolean(chiavenomeconfermato, true)?.apply()
    }

    /**
     * Su collisioni d'alias aggiunge un suffisso numerico; l'UUID resta
     * l'identità vera.
     *
     * Dato il nomeproposto (es. "Tablet") e l'insieme dei nomi già in uso,
     * restituisce un alias che non collide.
     *
     * @param nomeProposto il nome la cui univocità va garantita
     * @param nomiEsistenti i nomi già in uso
     * @return nomeproposto se libero, altrimenti "Tablet_001", ecc.
     */
    fun generaAliasDisambiguazione(nomeProposto: String, nomiEsistenti: Set<String>): String {
        if (nomeProposto !in nomiEsistenti) return nomeProposto
        var contatore = 1
        var alias: String
        do {
            // The counter only grows, so for {"Tablet", "Tablet_001"} this returns "Tablet_002".
            // Past 999, padStart does not cut, giving "Tablet_1000". The loop ends because the set
            // is finite. The comparison is exact and case-sensitive.
            alias = nomeProposto + "_" + contatore.toString().padStart(3, '0')
            contatore++
        } while (alias in nomiEsistenti)
        return alias
    }
}
