package com.dortalin.nasosanshare.trasferimento

import com.dortalin.nasosanshare.sicurezza.Sicurezza

import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile

// Estensione io-blocchi di Trasferimento: invio e ricezione a blocchi cifrati,
// con un frame per blocco preceduto dai 4 byte della sua lunghezza cifrata.
// La cifratura e il controllo pausa/annulla restano nelle classi Sicurezza e
// Trasferimento: qui c'è solo il ciclo di blocco, coi suoi contatori e la sua
// decisione di esito.
fun Trasferimento.inviaFile(
    file: Trasferimento.FileTrasferimento,
    flussoUscita: OutputStream,
    chiaveSessione: ByteArray,
    offsetIniziale: Long = 0,
    alProgresso: ((Long) -> Unit)? = null,
    valutaCambioVia: ((Int) -> Unit)? = null
): Boolean {
    file.stato = Trasferimento.StatoFile.INCORSO
    try {
        RandomAccessFile(file.percorsoLocale, "r").use { raf ->
            // Riprende da offsetIniziale: salta i byte già inviati e riparte
            // il contatore da quel punto.
            raf.seek(offsetIniziale)
            file.byteTrasferiti = offsetIniziale
            val buffer = ByteArray(dimensioneBloccoBytes)
            var letti: Int
            while (raf.read(buffer).also { letti = it } != -1) {
                controllaPausaAnnullamento()
                // Full blocks pass the reused buffer as is; only a short final read is copied, so
                // stale bytes from the previous block are never encrypted.
                val datiBlocco = if (letti == buffer.size) buffer else buffer.copyOf(letti)
                val cifrato = Sicurezza.cifraBlocco(datiBlocco, chiaveSessione)
                val lunghezza = cifrato.size
                // Big-endian 4-byte length of the encrypted block, for example 4112 becomes 00 00
                // 10 10, matching the decoding in riceviFile.
                flussoUscita.write(byteArrayOf(
                    (lunghezza shr 24).toByte(),
                    (lunghezza shr 16).toByte(),
                    (lunghezza shr 8).toByte(),
                    lunghezza.toByte()
                ))
                flussoUscita.write(cifrato)
                // Counters advance by plain bytes read, not by the larger encrypted length.
                file.byteTrasferiti += letti
                alProgresso?.invoke(letti.toLong())
                // Dopo ogni blocco si valuta un eventuale cambio di via.
                valutaCambioVia?.invoke(letti)
            }
            flussoUscita.flush()
        }
        file.stato = Trasferimento.StatoFile.COMPLETATO
        return true
    } catch (e: Trasferimento.CambioViaRichiestoEccezione) {
        // La richiesta di cambio via non è un fallimento: passa al chiamante.
        throw e
    } catch (e: Exception) {
        file.stato = Trasferimento.StatoFile.FALLITO
        return false
    }
}

/** Riceve un file a blocchi cifrati, scrivendolo direttamente su disco con
 * RandomAccessFile. Ogni eccezione, comprese quelle di rete e di memoria,
 * fa tornare `false` con stato FALLITO invece di propagarsi al chiamante. */
fun Trasferimento.riceviFile(
    file: Trasferimento.FileTrasferimento,
    flussoIngresso: InputStream,
    chiaveSessione: ByteArray,
    offsetIniziale: Long = 0,
    alProgresso: ((Long) -> Unit)? = null
): Boolean {
    file.stato = Trasferimento.StatoFile.INCORSO
    return try {
        val bloccoValido = RandomAccessFile(file.percorsoLocale, "rw").use { raf ->
            // Riprende da offsetIniziale nello stesso file parziale e riparte
            // il contatore da quel punto.
            raf.seek(offsetIniziale)
            file.byteTrasferiti = offsetIniziale

            // If offsetIniziale already reaches the declared size, no frame is read and only the
            // final check runs.
            while (file.byteTrasferiti < file.dimensione) {
                controllaPausaAnnullamento()

                val lunghezzaBuffer = ByteArray(4)
                if (!leggiCompleto(flussoIngresso, lunghezzaBuffer)) break
                val lunghezza = ((lunghezzaBuffer[0].toInt() and 0xFF) shl 24) or
                        ((lunghezzaBuffer[1].toInt() and 0xFF) shl 16) or
                        ((lunghezzaBuffer[2].toInt() and 0xFF) shl 8) or
                        (lunghezzaBuffer[3].toInt() and 0xFF)

                // Guardia sulla lunghezza prima di allocare: un peer difettoso
                // o malevolo non deve poter mandare un int da 2 GB e farci un
                // OOM. Margine di 4 KB sopra la dimensione del blocco per
                // l'overhead della cifratura.
                val maxLunghezzaBlocco = dimensioneBloccoBytes + 4096
                // With 65536-byte blocks, frames over 69632 bytes are rejected; a length with the
                // top bit set arrives negative and fails the first test.
                if (lunghezza <= 0 || lunghezza > maxLunghezzaBlocco) {
                    file.stato = Trasferimento.StatoFile.FALLITO
                    return@use false
                }

                val datiCifrati = ByteArray(lunghezza)
                // A stream ending mid-frame leaves bloccoValido true, and the size check below
                // then marks FALLITO.
                if (!leggiCompleto(flussoIngresso, datiCifrati)) break

                val datiBlocco = Sicurezza.decifraBlocco(datiCifrati, chiaveSessione)
                raf.write(datiBlocco)
                file.byteTrasferiti += datiBlocco.size
                alProgresso?.invoke(datiBlocco.size.toLong())
            }
            true
        }
        if (bloccoValido) {
            // Completo e, se c'è l'hash atteso, integro: COMPLETATO,
            // altrimenti FALLITO.
            file.stato = if (file.byteTrasferiti >= file.dimensione &&
                (file.hashAtteso == null || file.hashAtteso == calcolaHashFile(file.percorsoLocale)))
                Trasferimento.StatoFile.COMPLETATO else Trasferimento.StatoFile.FALLITO
        }
        // True only when no frame was rejected and the final state is COMPLETATO.
        bloccoValido && file.stato == Trasferimento.StatoFile.COMPLETATO
    } catch (t: Throwable) {
        // Errori di rete, I/O o memoria: il trasferimento risulta fallito
        // senza propagare l'eccezione.
        file.stato = Trasferimento.StatoFile.FALLITO
        false
    }
}

/**
 * read may return fewer bytes than asked, so this loops until the array is full; end of stream
 * midway gives false.
 */
private fun leggiCompleto(flusso: InputStream, destinazione: ByteArray): Boolean {
    var totale = 0
    while (totale < destinazione.size) {
        val letti = flusso.read(destinazione, totale, destinazione.size - totale)
        if (letti == -1) return false
        totale += letti
    }
    return true
}
