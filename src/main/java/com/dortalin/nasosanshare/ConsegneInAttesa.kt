package com.dortalin.nasosanshare

import android.content.Context

import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.trasferimento.StatoInvio
import com.dortalin.nasosanshare.trasferimento.Trasferimento

import java.net.InetSocketAddress
import java.net.Socket

import org.json.JSONObject

/**
 * Registro dei file inviati in attesa dell'esito di consegna da parte del
 * destinatario.
 *
 * Ogni voce lega sessione, destinatario, hash e percorso di origine. Quando
 * arriva un esito per (destinatario, hash) la voce viene chiusa: solo a
 * `pubblicato` si elimina l'origine (se la politica di rete e' spostamento),
 * e quando non restano voci della sessione la si conclude.
 *
 * Un'origine riferita da piu' destinatari si tocca solo quando l'ultima voce
 * su quel percorso riceve l'esito: i rifiuti si accumulano su
 * [originiRifiutate] e, se ce n'e' stato almeno uno, l'origine resta.
 */
internal object ConsegneInAttesa {

    private data class Voce(
        val idSessione: String,
        val idDestinatario: String,
        val hash: String,
        val percorsoLocale: String,
        val nome: String,
        val idRete: String
    )

    private val lucchetto = Any()
    private val voci = mutableListOf<Voce>()

    // Percorsi di origine per cui almeno una consegna e' stata rifiutata dal
    // destinatario. Il percorso si toglie quando l'ultima voce che lo
    // riferisce riceve un esito.
    private val originiRifiutate = HashSet<String>()

    /** File inviati in attesa dell'esito di consegna. */
    fun contaInConsegna(): Int = synchronized(lucchetto) { voci.size }

    /** Registra un file inviato in attesa di esito. Idempotente. */
    fun aggiungi(
        idSessione: String,
        idDestinatario: String,
        hash: String?,
        percorsoLocale: String,
        nome: String,
        idRete: String
    ) {
        // A file without a hash could never be matched to an incoming outcome, so it is not
        // recorded.
        if (hash.isNullOrEmpty()) return
        synchronized(lucchetto) {
            // The key is (recipient, hash). A second registration for the same pair is dropped,
            // even when it comes from another session.
            if (voci.any { it.idDestinatario == idDestinatario && it.hash == hash }) return
            voci.add(Voce(idSessione, idDestinatario, hash, percorsoLocale, nome, idRete))
        }
    }

    /**
     * Applica l'esito di un destinatario per la coppia (idRicevente, hash).
     * La voce corrispondente viene sempre chiusa:
     * - `rifiutato`: l'origine viene segnata come da non spostare e si
     *   segnala l'errore all'utente.
     * - `pubblicato`: se e' l'ultima voce per quel percorso e nessuna
     *   consegna su di esso e' stata rifiutata, si elimina l'origine secondo
     *   la politica della rete.
     * Se non resta nessuna voce della sessione, la si conclude.
     */
    fun gestisciEsito(contesto: Context, idRicevente: String, hash: String, esito: String) {
        // These are set inside the lock but acted on after it, so concluding the session and
        // notifying the user run without holding lucchetto.
        val concludi: String?
        val segnala: String?
        synchronized(lucchetto) {
            val voce = voci.firstOrNull { it.idDestinatario == idRicevente && it.hash == hash }
                ?: return
            val percorso = voce.percorsoLocale
            val nome = voce.nome
            val idRete = voce.idRete
            val idSessione = voce.idSessione
            var errore: String? = null

            // Un esito `rifiutato` marca l'origine come da non spostare e
            // produce un avviso per l'utente; negli altri casi non c'e' avviso.
            if (esito == "rifiutato") {
                originiRifiutate.add(percorso)
                errore = "Consegna non riuscita: \"$nome\" - rifiutato dal destinatario."
            }
            // Removing the entry first keeps it from counting as a remaining reference to the path
            // in the check below.
            voci.remove(voce)

            // Si decide sull'origine una volta sola, sull'ultima voce che la
            // riferisce: la si sposta solo se quell'esito e' `pubblicato` e
            // nessuna consegna sullo stesso percorso e' stata rifiutata.
            if (voci.none { it.percorsoLocale == percorso }) {
                // remove both clears the mark and reports whether any delivery on this path was
                // refused. The set therefore holds no stale paths.
                val fuRifiutato = originiRifiutate.remove(percorso)
                // Any outcome other than "pubblicato" leaves the origin untouched.
                if (esito == "pubblicato" && !fuRifiutato) {
                    val daSpostare =
                        Reti.policyOrigineEffettiva(idRete) == Impostazioni.ModalitaCopiaSposta.SPOSTA
                    Trasferimento.eliminaOriginiSeSposta(contesto, listOf(percorso), daSpostare)
                }
            }

            // Example: in a session with two entries, the first outcome leaves concludi null and
            // the second concludes the session.
            concludi = if (voci.any { it.idSessione == idSessione }) null else idSessione
            segnala = errore
        }
        concludi?.let { Trasferimento.concludiInvioSessione(it) }
        segnala?.let { StatoInvio.segnalaEsito(it) }
    }

    /**
     * Comunica al mittente l'esito della consegna, identificando il file con
     * il suo hash. Best-effort su thread daemon a parte.
     */
    fun inviaConsegnaEsito(idMittente: String, hash: String?, nome: String, esito: String) {
        if (hash.isNullOrEmpty()) return
        Thread {
            try {
                val dest = Instradamento.percorsoMigliore(idMittente) ?: return@Thread
                // The split is at the last colon, so the port is what follows it. A missing colon
                // or a non-numeric port ends the attempt silently.
                val separatore = dest.indirizzo.lastIndexOf(':').takeIf { it >= 0 } ?: return@Thread
                val ip = dest.indirizzo.substring(0, separatore)
                val porta = dest.indirizzo.substring(separatore + 1).toIntOrNull() ?: return@Thread
                // The connection attempt is capped at 5000 ms.
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, porta), 5000)
                    ProtocolloTrasporto.scriviRiga(
                        s.getOutputStream(),
                        JSONObject()
                            .put("tipo", "consegnaEsito")
                            .put("hashAtteso", hash)
                            .put("percorsoRelativo", nome)
                            .put("idRicevente", Identita.leggiIdDispositivo())
                            .put("idMittente", idMittente)
                            .put("esito", esito)
                    )
                }
            } catch (e: Exception) {
            }
        }.apply { isDaemon = true }.start()
    }
}
