/*
 * Turns byte counts and a start time into a percentage clamped to 0–100 and an mm:ss estimate of
 * the time left.
 */
package com.dortalin.nasosanshare.trasferimento

object CalcoloProgresso {

    fun percentuale(byteFatti: Long, byteTotali: Long): Int {
        if (byteTotali <= 0L) return 0
        return ((byteFatti * 100L) / byteTotali).toInt().coerceIn(0, 100)
    }

    fun eta(byteFatti: Long, byteTotali: Long, avviatoMillis: Long): String {
        val trascorsoSec = (System.currentTimeMillis() - avviatoMillis) / 1000.0
        if (trascorsoSec <= 0.5 || byteFatti <= 0L) return "--:--"
        val velocitaBytePerSec = byteFatti / trascorsoSec
        if (velocitaBytePerSec <= 0.0) return "--:--"
        // This uses the average rate so far: 1000 bytes in 2 s with 4000 bytes left gives "00:08".
        val restanti = (byteTotali - byteFatti) / velocitaBytePerSec
        val secondi = restanti.toLong().coerceAtLeast(0L)
        val minuti = secondi / 60
        val resto = secondi % 60
        return "%02d:%02d".format(minuti, resto)
    }
}
