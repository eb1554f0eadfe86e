package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.instradamento.Instradamento
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Riordino dei percorsi candidati per raggiungibilità TCP.
 */
object GestoreInvioCandidati {

/** Timeout (ms) del sondaggio di raggiungibilità TCP di ogni candidato. */
var timeoutSondaggioMillis: Int = 1500

/**
 * Riordina i candidati mettendo per primo quello **effettivamente
 * raggiungibile** su TCP (connessione riuscita).
 *
 * Sonda in parallelo: restituisce non appena il PRIMO risponde, i
 * rimanenti come fallback; se nessuno risponde, l'ordine originale.
 */
fun ordinaCandidatiPerRaggiungibilita(candidati: List<Instradamento.PercorsoDispositivo>): List<Instradamento.PercorsoDispositivo> {
    val esecutore = Executors.newFixedThreadPool(candidati.size.coerceAtLeast(1))
    val servizio = ExecutorCompletionService<Instradamento.PercorsoDispositivo?>(esecutore)
    try {
        // Un sondaggio di raggiungibilità può bloccarsi fino al suo timeout:
        // ogni candidato ha il proprio thread in un pool dedicato.
        candidati.forEach { c ->
            servizio.submit {
                val idx = c.indirizzo.lastIndexOf(':')
                if (idx < 0) return@submit null
                val host = c.indirizzo.substring(0, idx)
                val porta = c.indirizzo.substring(idx + 1).toIntOrNull() ?: return@submit null
                try {
                    Socket().use {
                        it.connect(InetSocketAddress(host, porta), timeoutSondaggioMillis)
                    }
                    c
                } catch (e: Exception) {
                    null
                }
            }
        }
        // Margine oltre i timeout individuali: nessuna attesa unbounded: null
        // = nessun candidato raggiungibile nei tempi previsti.
        val scadenza = System.currentTimeMillis() + timeoutSondaggioMillis + 500
        var vincitore: Instradamento.PercorsoDispositivo? = null
        var ricevuti = 0
        while (ricevuti < candidati.size && vincitore == null) {
            val mancante = (scadenza - System.currentTimeMillis()).coerceAtLeast(0L)
            val prossimo = try {
                servizio.poll(mancante, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                null
            } ?: break
            ricevuti++
            vincitore = try {
                prossimo.get()
            } catch (e: Exception) {
                null
            }
        }
        if (vincitore == null) return candidati
        return listOf(vincitore) + candidati.filter { it.indirizzo != vincitore.indirizzo }
    } finally {
        esecutore.shutdownNow()
    }
}
}
