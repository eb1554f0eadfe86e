package com.dortalin.nasosanshare.controlliricezione

import android.os.Environment

import java.io.File

/**
 * Utility pura per i controlli lato ricevente, svincolata dal socket: verifica che lo
 * spazio disco libero (con un margine di sicurezza) copra il trasferimento
 * totale richiesto.
 */
object ControlliRicezione {

    /** Margine di sicurezza, di default 10 MB. */
    var margineSicurezzaBytes: Long = 10L * 1024L * 1024L

    /**
     * Quanti byte liberi ha la partizione che ospita [cartellaDestinazione].
     * Se il percorso non è un percorso assoluto, o la partizione non riporta spazio
     * utilizzabile, si ricorre ai byte liberi della memoria esterna di default.
     */
    fun spazioDisponibileBytes(cartellaDestinazione: String): Long {
        // Only an absolute path is measured on its own partition; a relative path is measured on
        // the default external storage instead.
        return try {
            val spazioDestinazione = if (cartellaDestinazione.startsWith("/")) {
                File(cartellaDestinazione).usableSpace
            } else {
                Environment.getExternalStorageDirectory().usableSpace
            }
            // A partition reporting 0 usable bytes is treated as unreadable and measured on
            // external storage instead.
            if (spazioDestinazione > 0L) {
                spazioDestinazione
            } else {
                Environment.getExternalStorageDirectory().usableSpace
            }
        } catch (eccezione: Exception) {
            // Any failure while reading the path falls back to external storage.
            Environment.getExternalStorageDirectory().usableSpace
        }
    }

    /**
     * Vero se i byte totali richiesti entrano nel disco libero disponibile su
     * [cartellaDestinazione] lasciando [margineSicurezzaBytes] come riserva. Una
     * richiesta negativa viene rifiutata subito.
     */
    fun eSpazioSufficiente(cartellaDestinazione: String, byteTotaliRichiesti: Long): Boolean {
        if (byteTotaliRichiesti < 0L) return false
        val bytesLiberi = spazioDisponibileBytes(cartellaDestinazione)
        // Checking the margin first keeps the subtraction from going negative. With 50 MB free and
        // a 10 MB margin, requests up to 40 MB pass.
        return bytesLiberi >= margineSicurezzaBytes && bytesLiberi - margineSicurezzaBytes >= byteTotaliRichiesti
    }

    /**
     * Messaggio di rifiuto per lo spazio insufficiente, con byte richiesti e byte
     * disponibili formattati tramite [formattaDimensione].
     */
    fun messaggioRifiutoSpazio(byteTotaliRichiesti: Long, cartellaDestinazione: String): String {
        // Free space is read again here, so it may differ from the value used in the earlier
        // check.
        val bytesLiberi = spazioDisponibileBytes(cartellaDestinazione)
        val richiesti = formattaDimensione(byteTotaliRichiesti)
        val liberi = formattaDimensione(bytesLiberi)
        return "Spazio disco insufficiente: servono $richiesti, disponibili $liberi. Trasferimento rifiutato."
    }

    /**
     * Formatta una dimensione in byte con l'unità di misura scelta automaticamente in
     * base all'ordine di grandezza (B, KB, MB, GB, TB), con una cifra decimale.
     */
    private fun formattaDimensione(bytes: Long): String {
        val unita = arrayOf("B", "KB", "MB", "GB", "TB")
        var valore = bytes.toDouble()
        var indice = 0
        // Stops at TB, so larger sizes stay in TB. For example, 1536 becomes 1.5 KB.
        while (valore >= 1024.0 && indice < unita.size - 1) {
            valore /= 1024.0
            indice++
        }
        // Uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %s", valore, unita[indice])
    }
}
