/*
 * Compose-observable progress of an outgoing batch, written from transfer threads through
 * synchronized methods. avviaBatch resets everything and records how many sessions are in flight.
 * iniziaFileInBatch picks the session whose blocks also drive the per-file figures. segnalaBlocco
 * adds bytes to the batch and file totals and recomputes percent and ETA via CalcoloProgresso.
 * Each segnalaFineSessione counts one session down, and the last one clears inCorso and records
 * whether any error was reported, while the result message is kept apart from batches until it is
 * acknowledged.
 */
package com.dortalin.nasosanshare.trasferimento

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import java.util.LinkedHashSet

object StatoInvio {
    var inCorso by mutableStateOf(false)
        private set
    var percentuale by mutableStateOf(0)
        private set
    var testoEta by mutableStateOf("--:--")
        private set
    var byteInviati by mutableStateOf(0L)
        private set
    var byteTotali by mutableStateOf(0L)
        private set

    var nomeFileCorrente by mutableStateOf("")
        private set
    var byteTotaliFileCorrente by mutableStateOf(0L)
        private set
    var percentualeFile by mutableStateOf(0)
        private set
    var testoEtaFile by mutableStateOf("--:--")
        private set

    /**
     * Returns a copy taken under the set's own lock, so readers can iterate while senders keep
     * adding; the order follows completion.
     */
    val percorsiCompletatiBatch: Set<String>
        get() = synchronized(percorsiCompletatiBatchInterno) {
            percorsiCompletatiBatchInterno.toSet()
        }

    /** File inclusi nel batch corrente. */
    var fileTotali by mutableStateOf(0)
        private set
    var fileConclusi by mutableStateOf(0)
        private set
    /** Percorsi locali staging dei file conclusi nel batch corrente. */
    private val percorsiCompletatiBatchInterno = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Esito da mostrare finché non viene confermato come letto. */
    var messaggioEsito by mutableStateOf<String?>(null)
        private set

    var batchConclusoSenzaErrori by mutableStateOf(true)
        private set

    /**
     * A new message replaces any unread one. It stays until confermaEsitoLetto clears it.
     */
    @Synchronized
    fun segnalaEsito(messaggio: String) {
        messaggioEsito = messaggio
    }

    fun confermaEsitoLetto() {
        messaggioEsito = null
    }

    private var byteTotaliBatch = 0L
    private var byteInviatiBatch = 0L
    private var avviatoMillis = 0L
    /**
     * Set from numeroSessioni and decremented by segnalaFineSessione; the batch ends when it
     * reaches zero.
     */
    private var sessioniInVolo = 0
    private var erroriBatch = 0
    /**
     * Only blocks whose session id matches this advance the per-file figures; blocks from other
     * sessions count toward the batch alone.
     */
    private var sessionePerFile: String? = null
    private var byteInviatiFile = 0L
    private var avviatoFileMillis = 0L

    @Synchronized
    fun segnalaErroreInvio() {
        erroriBatch++
    }

    @Synchronized
    fun avviaBatch(byteTotali: Long, numeroSessioni: Int, numeroFile: Int) {
        byteTotaliBatch = byteTotali
        byteInviatiBatch = 0L
        avviatoMillis = System.currentTimeMillis()
        sessioniInVolo = numeroSessioni
        erroriBatch = 0
        percentuale = 0
        testoEta = "--:--"
        byteInviati = 0L
        this.byteTotali = byteTotali
        fileTotali = numeroFile
        fileConclusi = 0
        nomeFileCorrente = ""
        byteInviatiFile = 0L
        byteTotaliFileCorrente = 0L
        percentualeFile = 0
        testoEtaFile = "--:--"
        // Cleared so that percorsiCompletatiBatch lists only files of this batch.
        percorsiCompletatiBatchInterno.clear()
        inCorso = true
    }

    @Synchronized
    fun iniziaFileInBatch(idSessione: String, nomeFile: String, byteTotaliFile: Long) {
        sessionePerFile = idSessione
        nomeFileCorrente = nomeFile
        byteTotaliFileCorrente = byteTotaliFile
        byteInviatiFile = 0L
        percentualeFile = 0
        testoEtaFile = "--:--"
        avviatoFileMillis = System.currentTimeMillis()
    }

    @Synchronized
    fun segnalaFileConclusoInBatch(percorsoStaging: String) {
        // This is not checked against fileTotali; a duplicate path still increments fileConclusi
        // but is stored once in the set.
        fileConclusi += 1
        percorsiCompletatiBatchInterno.add(percorsoStaging)
    }

    @Synchronized
    fun segnalaBlocco(idSessione: String, byteBlocco: Long) {
        // Blocks are ignored while there is no batch total, i.e. before the first avviaBatch or
        // for an empty batch.
        if (byteTotaliBatch <= 0L) return
        byteInviatiBatch += byteBlocco
        byteInviati = byteInviatiBatch
        percentuale = CalcoloProgresso.percentuale(byteInviatiBatch, byteTotaliBatch)
        testoEta = CalcoloProgresso.eta(byteInviatiBatch, byteTotaliBatch, avviatoMillis)
        // Example: with byteTotaliFileCorrente 1000, two matching 250-byte blocks give
        // percentualeFile 50.
        if (idSessione == sessionePerFile) {
            byteInviatiFile += byteBlocco
            percentualeFile = CalcoloProgresso.percentuale(byteInviatiFile, byteTotaliFileCorrente)
            testoEtaFile = CalcoloProgresso.eta(byteInviatiFile, byteTotaliFileCorrente, avviatoFileMillis)
        }
    }

    /**
     * The batch ends when the last session in flight ends. It is clean only if
     * segnalaErroreInvio was not called since avviaBatch.
     */
    @Synchronized
    fun segnalaFineSessione() {
        sessioniInVolo -= 1
        // Comparing with <= 0 keeps the batch ended even if more sessions end than avviaBatch
        // declared.
        if (sessioniInVolo <= 0) {
            inCorso = false
            batchConclusoSenzaErrori = erroriBatch == 0
        }
    }
}
