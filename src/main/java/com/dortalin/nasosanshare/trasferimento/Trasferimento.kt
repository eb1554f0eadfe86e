package com.dortalin.nasosanshare.trasferimento

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.dortalin.nasosanshare.pubblicazionefile.PubblicazioneFile
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Singleton per la gestione dei trasferimenti di file da e verso altri dispositivi:
// sessioni, stato di pausa/annullamento e origini dei file da inviare

object Trasferimento {

    // grandezza di un blocco di lettura usato nei trasferimenti e nel calcolo dell'hash
    var dimensioneBloccoBytes: Int = 256 * 1024

    // classe che indica il singolo file da trasferire

    data class FileTrasferimento(
        val percorsoRelativo: String, // percorso come si vuole sia presentato agli occhi del destinatario
        var percorsoLocale: String,   // percorso fisico nel dispositivo (chi invia dal suo file system, chi riceve sarà dentro una cartella temporanea)
        var dimensione: Long,         // dimensione del file in byte
        var hashAtteso: String? = null,     // SHA-256 del contenuto

        var stato: StatoFile = StatoFile.INATTESA,
        var byteTrasferiti: Long = 0L,
        var pubblicatoConfermato: Boolean? = null
        )

    // classe che indica la sessione di trasferimento
    data class SessioneTrasferimento(
        val idSessione: String, // identificativo della sessione
        val idMittente: String,   // identificativo di chi invia
        val idDestinatario: String, // identificativo di chi riceve
        val file: MutableList<FileTrasferimento>,
        val modalita: ModalitaConferma,   // indica se serve l'intervento dell'utente per completare la ricezione
        var stato: StatoSessione = StatoSessione.INCORSO
    )

    enum class ModalitaConferma {
        AUTOMATICA,  // la ricezione si completa senza chiedere nulla
        CONFERMA,    // la ricezione resta in attesa della conferma dell'utente
        PASSWORD
    }

    // stato del singolo file e della sessione
    enum class StatoFile {
        INATTESA,  // il trasferimento del file non è ancora iniziato
        INCORSO,   // il trasferimento è in corso
        COMPLETATO,  // finito con successo
        FALLITO   // trasferimento del file fallito
    }

    enum class StatoSessione {
        INCORSO,          // la sessione è in trasmissione
        INATTESADICONFERMA, // modalità CONFERMA/PASSWORD: tutti i file sono arrivati in staging
        // il trasferimento ora è fermo e si aspetta che l'utente confermi o rifiuti.
        CONFERMATA,       // l'utente ha confermato la ricezione
        RIFIUTATA, COMPLETATA
    }

    // I flag sono letti dai thread di trasferimento e modificati dalla UI:
    // @Volatile garantisce la visibilità del valore aggiornato tra i thread.

    @Volatile
    private var inPausa: Boolean = false      // controllato in loop dai thread di trasferimento

    @Volatile
    private var interrotto: Boolean = false    // impostato quando l'utente annulla il trasferimento

    // lucchetto che protegge contatoreAttivi e i cambi di stato di pausa
    private val lucchettoControlli = Any()

    // contatore di trasferimenti attivi (può essere maggiore di 1 con trasferimenti contemporanei)
    // protetto sempre dal medesimo lucchetto di lucchettoControlli

    private var contatoreAttivi = 0

    /**
     * Sessions stay here until rimuoviSessione; the map is thread safe, but the sessions inside it
     * are changed without a lock.
     */
    private val sessioni = ConcurrentHashMap<String, SessioneTrasferimento>()

    // uri SAF originale per ogni percorso di staging, usato per eliminare l'originale in caso di spostamento
    private val mappaOrigineSaf = ConcurrentHashMap<String, Uri>() // chiave = percorso di staging

    fun registraOrigineSaf(percorsoStaging: String, uriOriginale: Uri) {
        mappaOrigineSaf[percorsoStaging] = uriOriginale
    }

    // percorsi di staging che provengono da una condivisione esterna
    private val percorsiOrigineCondivisaEsterna = ConcurrentHashMap.newKeySet<String>()

    fun registraOrigineCondivisaEsterna(percorsoStaging: String) {
        percorsiOrigineCondivisaEsterna.add(percorsoStaging)
    }

    fun eOrigineCondivisaEsterna(percorsi: List<String>): Boolean {
        if (percorsi.isEmpty()) return false
        return percorsi.any { it in percorsiOrigineCondivisaEsterna }
    }

    // elimina i documenti SAF originali quando l'utente ha scelto lo spostamento
    fun eliminaOriginiSeSposta(
        contesto: Context,
        percorsiStaging: List<String>,
        sposta: Boolean
    ) {
        // When the files are not moved, the SAF origins stay in the map.
        if (!sposta) return
        percorsiStaging.forEach { staging ->
            val uriOriginale = mappaOrigineSaf.remove(staging) ?: return@forEach
            try {
                DocumentsContract.deleteDocument(contesto.contentResolver, uriOriginale)
            } catch (_: Exception) {
                // se non riesco ad eliminare, il sorgente rimane (già copiato su staging)
            }
        }
    }

    fun inPausa(): Boolean {
        return inPausa
    }

    // `interrotto` diventa vero quando viene chiesto l'annullamento, così che
    // i thread del trasferimento lo rilevano immediatamente

    fun eAnnullato(): Boolean {
        return interrotto
    }

    // numero di trasferimenti in corso

    fun conteggioAttivi(): Int {
        // The counter is not volatile, so it is read under the same lock that changes it to see
        // the latest value.
        synchronized(lucchettoControlli) { return contatoreAttivi }
    }

    fun registraInizioTrasferimento() {
        synchronized(lucchettoControlli) { contatoreAttivi++ }
        // notifica alla UI il cambio di stato
        StatoControlli.segnalaCambio()
    }

    fun registraFineTrasferimento() {
        synchronized(lucchettoControlli) {
            contatoreAttivi--
            if (contatoreAttivi <= 0) {
                // The pause and cancel flags are global, not per session, so one cancel stops
                // every concurrent transfer; they are reset only when the last active transfer
                // ends.
                contatoreAttivi = 0   // mai valori negativi
                interrotto = false    // nessun trasferimento attivo: azzero i flag
                inPausa = false
            }
        }
        StatoControlli.segnalaCambio()
    }

    fun interrompi() {
        // A volatile write is enough here; no lock is needed for a single flag.
        interrotto = true
    }

    /**
     * Chiamato dalla UI quando l'utente preme Pausa / Riprendi.
     * Ritorna il nuovo stato di pausa.
     */
    fun togglePausa(): Boolean {
        synchronized(lucchettoControlli) {
            inPausa = !inPausa
        }
        // The value returned is read after the lock is released.
        StatoControlli.segnalaCambio()  // <-- la UI si aggiorna
        return inPausa
    }

    /**
     * Metodo chiamato dal loop dei trasferimenti.
     * Se `inPausa` è true, resta in attesa (Thread.sleep) finché non diventa false
     * oppure finché non viene richiesto l'annullamento, nel qual caso lancia InterruzioneTrasferimentoEccezione
     */
    fun controllaPausaAnnullamento() {
        // Pause is checked by polling every 200 ms, and the loop also stops on cancel, so a
        // transfer paused and then cancelled still ends with the exception below rather than
        // sleeping forever.
        while (inPausa && !interrotto) {
            Thread.sleep(200)
        }

        if (interrotto) {
            throw InterruzioneTrasferimentoEccezione()
        }
    }

    /**
     * Espande la selezione dell'utente in una lista piatta di file individuali
     */
    fun espandiSelezione(percorsi: List<String>): List<FileTrasferimento> {
        val risultato = mutableListOf<FileTrasferimento>()
        percorsi.forEach { percorso ->
            val file = File(percorso)
            // Paths that are neither file nor folder are skipped, and an empty folder adds
            // nothing.
            if (file.isDirectory) {
                // ogni file della cartella mantiene il percorso relativo preceduto dal nome della cartella

                file.walkTopDown().filter { it.isFile }.forEach { fileInterno ->
                    val relativoInterno = fileInterno.relativeTo(file).path.replace('\\', '/') // separatori sempre '/'
                    risultato.add(
                        creaFileInvioLocale(
                        percorsoRelativo = "${file.name}/$relativoInterno",
                            percorsoLocale = fileInterno.absolutePath
                        )
                    )
                }
            } else if (file.isFile) {
                risultato.add(
                    creaFileInvioLocale(
                        percorsoRelativo = file.name,
                        percorsoLocale = file.absolutePath
                    )
                )
            }
        }
        return risultato
    }

    /**
     * Costruisce una FileTrasferimento leggendo i dati reali dal filesystem
     */
    fun creaFileInvioLocale(percorsoRelativo: String, percorsoLocale: String): FileTrasferimento {
        val file = File(percorsoLocale)

        // The hash is computed here by reading the whole file, so the file must exist and be
        // readable; otherwise the stream opening throws.
        return FileTrasferimento(
            percorsoRelativo      = percorsoRelativo,
            percorsoLocale        = percorsoLocale,
            dimensione            = file.length(),
            hashAtteso            = calcolaHashFile(percorsoLocale)
        )
    }

    /**
     * Calcola lo SHA-256 di un file locale leggendolo a blocchi di dimensioneBloccoBytes
     */
    fun calcolaHashFile(percorsoLocale: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        File(percorsoLocale).inputStream().use { stream ->
            val buffer = ByteArray(dimensioneBloccoBytes)
            while (true) {
                val n = stream.read(buffer)
                if (n == -1) break
                digest.update(buffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte, with negative bytes printed unsigned (for example -1
        // gives "ff"), so SHA-256 always yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Crea una sessione in modalita INVIO (ramo MITTENTE)
     */
    fun creaSessioneInvio(
        idMittente: String,
        idDestinatario: String,
        file: List<FileTrasferimento>,
        modalita: ModalitaConferma
    ): SessioneTrasferimento {
        val sessione = SessioneTrasferimento(
            idSessione  = UUID.randomUUID().toString(),
            idMittente  = idMittente,
            idDestinatario = idDestinatario,
            file           = file.toMutableList(),
            modalita       = modalita
        )
        sessioni[sessione.idSessione] = sessione // registra la sessione

        return sessione
    }

    /**
     * Crea/registra una sessione in modalita RICEZIONE (ramo DESTINATARIO)
     */
    fun creaSessioneRicezione(
        idSessione    : String,
        idMittente    : String,
        idDestinatario: String,
        file          : List<FileTrasferimento>,
        modalita      : ModalitaConferma
    ): SessioneTrasferimento {
        // The receiving side reuses the sender's id so both ends refer to the same session; an
        // existing entry with that id is replaced.
        val sessione = SessioneTrasferimento(
            idSessione     = idSessione,
            idMittente     = idMittente,
            idDestinatario = idDestinatario,
            file           = file.toMutableList(),
            modalita       = modalita
        )

        sessioni[idSessione] = sessione
        return sessione
    }

    /**
     * Legge una sessione
     */
    fun leggiSessione(idSessione: String): SessioneTrasferimento? {
        return sessioni[idSessione]
    }

    /**
     * Chiamato al termine della ricezione: decide se la sessione è completata
     * o se deve attendere la conferma esplicita dell'utente
     */
    fun terminaRicezioneSessione(idSessione: String) {
        val sessione = sessioni[idSessione] ?: return
        // CONFERMA and PASSWORD both wait for the user; only AUTOMATICA completes at once.
        sessione.stato = if (sessione.modalita == ModalitaConferma.AUTOMATICA)
            StatoSessione.COMPLETATA
        else
            StatoSessione.INATTESADICONFERMA
    }

    /**
     * Conferma una sessione in attesa di conferma:
     *   1. pubblica nella cartella di destinazione i file completati
     *   2. aggiorna il percorso locale di ogni file pubblicato
     *   3. se tutti i file sono stati pubblicati, pulisce lo staging della sessione
     */
    fun confermaSessione(contesto: Context, idSessione: String, cartellaDestinazione: String?): Boolean {
        val sessione = sessioni[idSessione] ?: return false
        // Only a session waiting for confirmation can be confirmed; AUTOMATICA sessions go
        // straight to COMPLETATA and so return false here.
        if (sessione.stato != StatoSessione.INATTESADICONFERMA) return false

        var tuttiPubblicati = true
        cartellaDestinazione?.let { cartella ->
            sessione.file.forEach { file ->
                if (file.stato == StatoFile.COMPLETATO) {
                    val staging = File(file.percorsoLocale)
                    val finale = PubblicazioneFile.pubblica(
                        contesto,
                        staging,
                        file.percorsoRelativo,
                        cartella
                    )
                    if (finale != null) {
                        // il file ora punta alla posizione pubblicata
                        file.percorsoLocale = finale
                    } else {
                        tuttiPubblicati = false
                    }
                }
            }
            // Staging is deleted only if every completed file was published; otherwise it is kept
            // so unpublished files are not lost. With a null destination nothing is published or
            // cleaned, yet the session still becomes CONFERMATA.
            if (tuttiPubblicati) pulisciStagingSessione(contesto, idSessione)
        }

        sessione.stato = StatoSessione.CONFERMATA
        return true
    }

    /**
     * Elimina la cartella di staging della sessione
     */
    fun pulisciStagingSessione(contesto: Context, idSessione: String) {
        // This path must match the folder where the received files are staged, or cleanup will
        // miss them.
        val dirSessione = File(contesto.filesDir, "ricezione_in_corso/$idSessione")
        dirSessione.deleteRecursively()
    }

    /**
     * RIFIUTA la sessione: elimina i file ricevuti e lo staging
     */
    fun rifiutaSessione(contesto: Context, idSessione: String) {
        val sessione = sessioni[idSessione] ?: return

        val staging = sessione.file.map { it.percorsoLocale }
        // All files of the session are deleted, whatever their state.
        Sicurezza.eliminaFileInAttesa(staging) // li elimina, non li pubblica
        pulisciStagingSessione(contesto, idSessione)

        sessione.stato = StatoSessione.RIFIUTATA
    }

    /**
     * Rimuove la sessione dal registro
     */
    fun rimuoviSessione(idSessione: String) {
        sessioni.remove(idSessione)
    }

    /**
     * Chiamata dopo che il ramo INVIO ha terminato tutti i file
     */
    fun concludiInvioSessione(idSessione: String) {
        sessioni[idSessione]?.stato = StatoSessione.COMPLETATA
    }

    /**
     * Verifica se ci sono sessioni attive o in attesa di conferma
     */
    fun esistonoSessioniAttive(): Boolean {
        // Confirmed, rejected and completed sessions count as inactive, even though they stay in
        // the registry until rimuoviSessione.
        return sessioni.values.any {
            it.stato == StatoSessione.INCORSO || it.stato == StatoSessione.INATTESADICONFERMA
        }
    }


    // ECCEZIONI

    /**
     * Eccezione lanciata quando l'utente chiede di interrompere il trasferimento.
     */
    class InterruzioneTrasferimentoEccezione : IOException("Trasferimento interrotto dall'utente")

    /**
     * Both exceptions extend IOException, so a catch of IOException also catches them; catch them
     * first to tell them apart.
     */
    class CambioViaRichiestoEccezione : IOException("Cambio via richiesto")

}
