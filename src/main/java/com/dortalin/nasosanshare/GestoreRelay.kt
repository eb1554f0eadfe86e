package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Gestisce il lato relay del trasporto: legge una richiesta JSON, prova a connettersi al
 * destinatario, segnala l'esito e, solo se riesce, inoltra i byte nei due sensi tra il
 * mittente e il destinatario.
 */
object GestoreRelay {

    /**
     * Limite di relay contemporanei da eseguire per conto di altri: oltre questo limite la
     * richiesta viene rifiutata ([gestisciRichiestaRelay] risponde subito `esito:false`).
     */
    var limiteRelayContemporanei: Int = 8

    /**
     * Number of relays currently past the limit check. It is released in the finally below.
     */
    private val relayAttivi = AtomicInteger(0)

    /**
     * Esegue il relay richiesto.
     *
     * [richiesta] contiene idDestinatario, idSessione, idMittente, idRete e provaRelay (la prova
     * di appartenenza alla rete).
     *
     * [ingressoMittente] e [uscitaMittente] sono i due lati del socket del mittente: da il primo
     * si leggono i byte da inoltrare, sul secondo si manda la risposta di stato (ack JSON) e, in
     * caso di successo, il flusso di ritorno dal destinatario.
     */
    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun gestisciRichiestaRelay(
        richiesta: JSONObject,
        ingressoMittente: InputStream,
        uscitaMittente: OutputStream,
        durataAttesaChiusuraStaffettaMillis: Long
    ) {
        val idDestinatario = richiesta.optString("idDestinatario")
        val idSessione = richiesta.optString("idSessione")
        val idMittente = richiesta.optString("idMittente")
        val idRete = richiesta.optString("idRete")
        val provaRelay = richiesta.optString("provaRelay")

        // La prova di appartenenza alla rete e' obbligatoria: senza una prova valida non si inoltra
        val appartenenzaVerificata = provaRelay.isNotEmpty() &&
            Sicurezza.verificaProvaAppartenenzaRelay(
                idMittente,
                idDestinatario,
                Reti.chiavePairingRete(idRete),
                provaRelay
            )
        if (!appartenenzaVerificata) {
            LogDiagnostico.registraEvento(
                dove = "GestoreRelay",
                azione = "gestisciRichiestaRelay",
                esito = LogDiagnostico.Esito.ERRORE,
                dettaglio = "prova appartenenza rete non valida, inoltro rifiutato"
            )
            ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", false))
            return
        }

        // Increment first, then compare, so two concurrent requests cannot both pass a separate
        // check. A refused request undoes its own increment, keeping the count exact.
        if (relayAttivi.incrementAndGet() > limiteRelayContemporanei) {
            relayAttivi.decrementAndGet()
            LogDiagnostico.registraEvento(
                dove = "GestoreRelay",
                azione = "gestisciRichiestaRelay",
                esito = LogDiagnostico.Esito.ERRORE,
                dettaglio = "limite relay contemporanei raggiunto ($limiteRelayContemporanei), inoltro rifiutato"
            )
            ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", false))
            return
        }

        // Every path past the limit check, including the early returns below, reaches this
        // finally, so each accepted increment is released exactly once.
        try {
            val percorsoDestinatario = Instradamento.percorsoMigliore(idDestinatario)
            if (percorsoDestinatario == null) {
                ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", false))
                return
            }
            val indirizzoGrezzo = percorsoDestinatario.indirizzo
            val separatoreHostPorta = indirizzoGrezzo.lastIndexOf(':')
            val hostRemoto = if (separatoreHostPorta >= 0) indirizzoGrezzo.substring(0, separatoreHostPorta) else ""
            val portaRemota = if (separatoreHostPorta >= 0) {
                indirizzoGrezzo.substring(separatoreHostPorta + 1).toIntOrNull()
            } else {
                null
            }
            if (hostRemoto.isBlank() || portaRemota == null) {
                ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", false))
                return
            }

            try {
                Socket().use { socketRemoto ->
                    socketRemoto.connect(InetSocketAddress(hostRemoto, portaRemota), GestoreInvio.timeoutConnessioneMillis)
                    // Success is acknowledged only after connect returns. A connect failure falls
                    // through to the catch below, which replies `esito:false`.
                    ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", true))

                    val ingressoDestinatario = socketRemoto.getInputStream()
                    val uscitaDestinatario = socketRemoto.getOutputStream()

                    // l'andata (mittente → destinatario) gira su un thread apposito, il ritorno
                    // (destinatario → mittente) scorre su questo; l'attesa dell'andata e' limitata
                    val threadAndata = Thread {
                        inoltraConAggiornamentoStato(
                            ingresso = ingressoMittente,
                            uscita = uscitaDestinatario,
                            idSessione = idSessione,
                            idMittente = idMittente,
                            idDestinatario = idDestinatario
                        )
                        // Fine dell'andata (il mittente ha chiuso il suo lato): la si passa al
                        // destinatario, che altrimenti attende ancora dati e non risponde.
                        try { socketRemoto.shutdownOutput() } catch (_: Exception) { }
                    }.apply { isDaemon = true }
                    threadAndata.start()
                    try {
                        // The return leg ends when the destination closes its side. Errors are
                        // swallowed so the join below still runs.
                        ingressoDestinatario.copyTo(uscitaMittente)
                    } catch (_: Exception) {
                        // la tratta di ritorno si e' interrotta
                    }
                    // The wait is bounded. When `use` closes the destination socket, a forward
                    // thread still blocked on a write fails and ends. Being a daemon, it never
                    // keeps the process alive.
                    threadAndata.join(durataAttesaChiusuraStaffettaMillis)
                }
            } catch (e: Exception) {
                LogDiagnostico.registraEvento(
                    dove = "GestoreRelay",
                    azione = "gestisciRichiestaRelay",
                    esito = LogDiagnostico.Esito.ERRORE,
                    dettaglio = e.message ?: "relay fallito"
                )
                try {
                    // The sender's stream may already be broken, so a failure here is ignored.
                    ProtocolloTrasporto.scriviRiga(uscitaMittente, JSONObject().put("esito", false))
                } catch (_: Exception) {
                }
            }
        } finally {
            relayAttivi.decrementAndGet()
        }
    }

    /**
     * Copia i bytes [ingresso]→[uscita] aggiornando lo stato del relay in [Instradamento] a ogni
     * blocco copiato. Se [idSessione] e' vuoto copia come copyTo, senza alcun aggiornamento di stato.
     */
    private fun inoltraConAggiornamentoStato(
        ingresso: InputStream,
        uscita: OutputStream,
        idSessione: String,
        idMittente: String,
        idDestinatario: String
    ) {
        // Without a session id there is no key to track state under, so this is a plain copy.
        if (idSessione.isBlank()) {
            try {
                ingresso.copyTo(uscita)
            } catch (_: Exception) {
            }
            return
        }
        val buffer = ByteArray(8_192)
        var bytesTotali = 0L
        try {
            while (true) {
                val letti = ingresso.read(buffer)
                if (letti < 0) break
                uscita.write(buffer, 0, letti)
                // The total is cumulative across blocks. For example, reads of 8192 and then 100
                // bytes report 8192 and then 8292.
                bytesTotali += letti
                Instradamento.aggiornaStatoRelay(
                    Instradamento.StatoTrasferimentoRelay(
                        idTrasferimento = idSessione,
                        mittente = idMittente,
                        destinatario = idDestinatario,
                        byteTrasferiti = bytesTotali
                    )
                )
            }
        } catch (_: Exception) {
            // l'inoltro si e' interrotto (uno dei due lati ha chiuso): termina da se'
        } finally {
            // The state entry is removed however the copy ends, whether by end of stream or by
            // error.
            Instradamento.rimuoviStatoRelay(idSessione)
        }
    }
}
