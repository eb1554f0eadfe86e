package com.dortalin.nasosanshare

import java.util.concurrent.ConcurrentHashMap

/**
 * Stato di ogni file ricevuto, per hash del contenuto: in staging in attesa
 * di conferma, pubblicato o rifiutato. L'ultimo stato segnato prevale.
 */
object RegistroConsegne {

    private enum class StatoConsegna { STAGING, PUBBLICATO, RIFIUTATO }

    private val stati = ConcurrentHashMap<String, StatoConsegna>()

    // Un file senza hash non si puo' riconoscere: non viene annotato.
    private fun segna(hash: String?, stato: StatoConsegna) {
        if (!hash.isNullOrEmpty()) stati[hash] = stato
    }

    fun segnaStaging(hash: String?) = segna(hash, StatoConsegna.STAGING)

    fun segnaPubblicato(hash: String?) = segna(hash, StatoConsegna.PUBBLICATO)

    fun segnaRifiutato(hash: String?) = segna(hash, StatoConsegna.RIFIUTATO)
}
