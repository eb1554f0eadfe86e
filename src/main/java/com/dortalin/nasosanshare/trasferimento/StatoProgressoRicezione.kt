/*
 * Compose-observable progress of an incoming batch, like the send state but with no per-session
 * filtering. avviaBatch either starts fresh totals or, when the same non-empty id is still
 * tracked, keeps the batch totals and resets only the per-file figures. Every block counts toward
 * both the batch and the current file. terminaBatch stops the batch and forgets its id only once
 * all expected files are done.
 */
package com.dortalin.nasosanshare.trasferimento

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Progresso della ricezione dei file in arrivo.
 */
object StatoProgressoRicezione {
    var inCorso by mutableStateOf(false)
        private set
    var percentuale by mutableStateOf(0)
        private set
    var testoEta by mutableStateOf("--:--")
        private set
    var byteRicevuti by mutableStateOf(0L)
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

    var fileTotali by mutableStateOf(0)
        private set
    var fileConclusi by mutableStateOf(0)
        private set

    /** Esito dell'ultimo batch terminato. */
    var batchConclusoSenzaErrori by mutableStateOf(true)
        private set

    /** Batch corrente: un nuovo avvio con lo stesso id non azzera i totali. */
    private var idBatchCorrente: String = ""
    private var batchTracciato = false

    private var byteTotaliBatch = 0L
    private var byteRicevutiBatch = 0L
    private var avviatoMillis = 0L
    private var byteRicevutiFile = 0L
    private var avviatoFileMillis = 0L

    @Synchronized
    fun avviaBatch(idBatch: String, byteTotali: Long, numeroFile: Int) {
        // Example: a batch "b1" that ended with 2 of 3 files done stays tracked, so
        // avviaBatch("b1", …) continues with its earlier byte count and start time.
        val riutilizzoStessoBatch =
            idBatch.isNotEmpty() && batchTracciato && idBatch == idBatchCorrente
        if (riutilizzoStessoBatch) {
            nomeFileCorrente = ""
            byteRicevutiFile = 0L
            byteTotaliFileCorrente = 0L
            percentualeFile = 0
            testoEtaFile = "--:--"
            inCorso = true
            return
        }
        // Fresh batch: the new totals replace everything, including fileConclusi and the start
        // time used for the ETA.
        byteTotaliBatch = byteTotali
        byteRicevutiBatch = 0L
        avviatoMillis = System.currentTimeMillis()
        percentuale = 0
        testoEta = "--:--"
        byteRicevuti = 0L
        this.byteTotali = byteTotali
        fileTotali = numeroFile
        fileConclusi = 0
        nomeFileCorrente = ""
        byteRicevutiFile = 0L
        byteTotaliFileCorrente = 0L
        percentualeFile = 0
        testoEtaFile = "--:--"
        idBatchCorrente = idBatch
        // An empty id is never tracked, so that batch always resets on the next avviaBatch.
        batchTracciato = idBatch.isNotEmpty()
        inCorso = true
    }

    @Synchronized
    fun iniziaFileInBatch(nomeFile: String, byteTotaliFile: Long) {
        nomeFileCorrente = nomeFile
        byteTotaliFileCorrente = byteTotaliFile
        byteRicevutiFile = 0L
        percentualeFile = 0
        testoEtaFile = "--:--"
        avviatoFileMillis = System.currentTimeMillis()
    }

    fun segnalaFileConclusoInBatch() {
        fileConclusi += 1
    }

    @Synchronized
    fun segnalaBlocco(byteBlocco: Long) {
        // Blocks are dropped while the batch total is zero or below.
        if (byteTotaliBatch <= 0L) return
        byteRicevutiBatch += byteBlocco
        byteRicevuti = byteRicevutiBatch
        percentuale = CalcoloProgresso.percentuale(byteRicevutiBatch, byteTotaliBatch)
        testoEta = CalcoloProgresso.eta(byteRicevutiBatch, byteTotaliBatch, avviatoMillis)
        // There is no session filter here, unlike sending: every block is credited to the file set
        // by the last iniziaFileInBatch.
        byteRicevutiFile += byteBlocco
        percentualeFile = CalcoloProgresso.percentuale(byteRicevutiFile, byteTotaliFileCorrente)
        testoEtaFile = CalcoloProgresso.eta(byteRicevutiFile, byteTotaliFileCorrente, avviatoFileMillis)
    }

    @Synchronized
    fun terminaBatch(conclusoSenzaErrori: Boolean = true) {
        inCorso = false
        batchConclusoSenzaErrori = conclusoSenzaErrori
        // With 3 files expected and 3 concluded the id is dropped; with 2 concluded it is kept for
        // reuse.
        if (fileConclusi >= fileTotali) {
            batchTracciato = false
            idBatchCorrente = ""
        }
    }
}
