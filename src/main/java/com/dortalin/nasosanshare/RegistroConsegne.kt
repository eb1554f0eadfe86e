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
    private fun segnafnz(hash: String?, stato: StatoConsegna) {
        if (!hash.isNullOrEmpty()) stati[hash] = stato
    }

    fun segnaStagingfnz(hash: String?) = segnafnz(hash, StatoConsegna.STAGING)

    fun segnaPubblicatofnz(hash: String?) = segnafnz(hash, StatoConsegna.PUBBLICATO)

    fun segnaRifiutatofnz(hash: String?) = segnafnz(hash, StatoConsegna.RIFIUTATO)
}
