package com.dortalin.nasosanshare.pubblicazionefile

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import java.io.File
import java.io.FileInputStream

/**
 * Pubblicazione di un file ricevuto verso la destinazione scelta dall'utente:
 * la cartella Download pubblica (via `MediaStore`) oppure un albero SAF.
 *
 * I duplicati vengono risolti internamente secondo `Impostazioni.leggiModalitaDuplicato()`,
 * senza mai chiedere all'utente.
 */
object PubblicazioneFile {

    /** Marcatore che indica come destinazione la cartella Download pubblica. */
    const val marcatoreCartellaDownloadPubblica = "download:pubblica"

    /**
     * Tipo MIME ricavato dall'estensione del nome file tramite `MimeTypeMap`.
     * Quando l'estensione non è riconosciuta si usa `application/octet-stream`.
     */
    fun tipoMime(nomeFile: String): String {
        // A name without a dot gives an empty extension and falls back to octet-stream. The match
        // is case-insensitive, so "FOTO.JPG" is looked up as "jpg".
        val estensione = nomeFile.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(estensione.lowercase())
            ?: "application/octet-stream"
    }

    /**
     * Pubblica [fileStaging] nella destinazione [cartellaDestinazione] al percorso
     * [percorsoRelativo] e ritorna l'URI risultante come stringa, o null se la
     * pubblicazione fallisce. Quando restituisce un valore non nullo cancella anche
     * [fileStaging]; quando restituisce null lo staging resta intatto.
     *
     * [percorsoRelativo] viene validato all'ingresso: segmenti '..' (su entrambi i
     * separatori) e caratteri di controllo fanno rifiutare il percorso (`return null`)
     * invece di correggerlo.
     */
    fun pubblica(
        contesto: Context,
        fileStaging: File,
        percorsoRelativo: String,
        cartellaDestinazione: String,
    ): String? {
        // `cartellaDestinazione` può essere marcatoreCartellaDownloadPubblica oppure un
        // URI di albero SAF.
        return try {
            // Niente traversal né caratteri di controllo in ingresso.
            val segmenti = percorsoRelativo.replace('\\', '/').split('/')
            // The separators are normalised first, so "a\..\b" is caught too. Only a segment that
            // is exactly ".." is rejected; "..foo" or "a..b" pass.
            val traversalTrovato = segmenti.any { segmento -> segmento == ".." }
            // The original string is scanned, and any code below 0x20 is rejected, including tab
            // and newline. A space is allowed.
            val controlloTrovato = percorsoRelativo.any { carattere -> carattere.code < 0x20 }
            if (traversalTrovato || controlloTrovato) {
                LogDiagnostico.registraEvento(
                    dove = "PubblicazioneFile",
                    azione = "pubblica",
                    esito = LogDiagnostico.Esito.ERRORE,
                    dettaglio = "percorso relativo non sicuro scartato",
                )
                return null
            }

            val uriRisultante = if (cartellaDestinazione == marcatoreCartellaDownloadPubblica) {
                pubblicaSuDownloadPubblica(contesto, fileStaging, percorsoRelativo)
            } else {
                pubblicaSuAlberoSaf(contesto, fileStaging, percorsoRelativo, Uri.parse(cartellaDestinazione))
            }
            // Staging is removed only after a non-null URI, so a failed publish leaves the source
            // available to the caller. The result of delete() is ignored.
            if (uriRisultante != null) {
                fileStaging.delete()
            }
            uriRisultante
        } catch (eccezione: Exception) {
            // Un errore di scrittura non deve far crashare l'app: si registra e la
            // pubblicazione risulta fallita.
            LogDiagnostico.registraEvento(
                dove = "PubblicazioneFile",
                azione = "pubblica",
                esito = LogDiagnostico.Esito.ERRORE,
                dettaglio = eccezione.message ?: "errore pubblicazione file",
            )
            null
        }
    }

    /**
     * Inserisce il file nella cartella Download/ pubblica tramite `MediaStore`,
     * usando solo il nome finale di [percorsoRelativo].
     */
    private fun pubblicaSuDownloadPubblica(
        contesto: Context,
        fileStaging: File,
        percorsoRelativo: String,
    ): String? {
        fun provaInserisci(contesto: Context, displayName: String, relativePath: String, mimeType: String): Uri? {
            val valori = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            }
            // Un inserimento rifiutato dal provider vale come fallimento (null).
            return try {
                contesto.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valori)
            } catch (eccezione: Exception) {
                null
            }
        }

        // Only the last path component is kept, so "foto/a.jpg" lands as "a.jpg" directly in
        // Download/. Subfolders are not recreated on this branch.
        val nome = File(percorsoRelativo).name
        // The same string is used for the insert and for the RELATIVE_PATH equality checks in the
        // duplicate lookup, so both must agree, trailing slash included.
        val relativePath = Environment.DIRECTORY_DOWNLOADS + "/"
        // The duplicate is resolved before the MIME lookup, so the type comes from the final name.
        val nomeRisolto = risolviNomeDuplicatoMediaStore(contesto, relativePath, nome)
        val tipoMime = tipoMime(nomeRisolto)
        var uri = provaInserisci(contesto, nomeRisolto, relativePath, tipoMime)

        // A retry is made only when the first type was not already the generic one; otherwise the
        // second insert would repeat the first.
        if (uri == null && tipoMime != "application/octet-stream") {
            // MIME rifiutato dal content provider: si ritenta con un MIME generico,
            // mantenendo lo stesso nome già risolto.
            LogDiagnostico.registraEvento(
                dove = "PubblicazioneFile",
                azione = "pubblica",
                esito = LogDiagnostico.Esito.OK,
                dettaglio = "MIME '$tipoMime' rifiutato da MediaStore, ripiego application/octet-stream: $nomeRisolto",
            )
            uri = provaInserisci(contesto, nomeRisolto, relativePath, "application/octet-stream")
        }

        if (uri == null) return null
        // La voce creata da insert() va cancellata se l'apertura dello stream o la
        // copia falliscono, prima di propagare l'eccezione.
        try {
            contesto.contentResolver.openOutputStream(uri)?.use { uscita ->
                FileInputStream(fileStaging).use { entrata -> entrata.copyTo(uscita) }
            } ?: run {
                // openOutputStream ha restituito null: la voce appena creata va cancellata.
                contesto.contentResolver.delete(uri, null, null)
                return null
            }
        } catch (eccezione: Exception) {
            contesto.contentResolver.delete(uri, null, null)
            // The exception is rethrown after cleanup, so the outer catch in pubblica logs it
            // and returns null.
            throw eccezione
        }
        // Sovrascrittura: il provider ha dato alla nuova voce un nome libero; le voci omonime
        // preesistenti si eliminano solo ora, a copia riuscita, e la nuova ne prende il nome.
        val nomeDato = contesto.contentResolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        if (nomeDato != null && nomeDato != nomeRisolto) {
            eliminaEsistenteInMediaStore(contesto, relativePath, nomeRisolto)
            contesto.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, nomeRisolto) }, null, null)
        }
        return uri.toString()
    }

    /** true se esiste già un file con quel display_name nel percorso relativo indicato. */
    private fun esisteInMediaStore(contesto: Context, percorsoRelativoConSlash: String, nome: String): Boolean {
        val cursore = contesto.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(percorsoRelativoConSlash, nome),
            null,
        )
        // A null cursor counts as "not present", so the name is treated as free.
        return cursore?.use { it.count > 0 } ?: false
    }

    /** Elimina eventuali file con lo stesso display_name nello stesso percorso relativo. */
    private fun eliminaEsistenteInMediaStore(contesto: Context, percorsoRelativoConSlash: String, nome: String) {
        contesto.contentResolver.delete(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?",
            arrayOf(percorsoRelativoConSlash, nome),
        )
    }

    /**
     * Risolve la destinazione concreta per un file in MediaStore secondo la modalità
     * scelta in Impostazioni: SOVRASCRIVI/CHIEDI sostituiscono il file esistente (a copia
     * riuscita, vedi [pubblicaSuDownloadPubblica]), RINOMINAAUTOMATICA aggiunge un
     * suffisso numerico finché il nome è libero.
     */
    private fun risolviNomeDuplicatoMediaStore(contesto: Context, percorsoRelativoConSlash: String, nomeProposto: String): String {
        if (!esisteInMediaStore(contesto, percorsoRelativoConSlash, nomeProposto)) return nomeProposto
        return when (Impostazioni.leggiModalitaDuplicato()) {
            Impostazioni.ModalitaDuplicato.SOVRASCRIVI,
            Impostazioni.ModalitaDuplicato.CHIEDI -> nomeProposto
            Impostazioni.ModalitaDuplicato.RINOMINAAUTOMATICA -> {
                // If there is no dot, the root is the whole name. The split is on the last dot:
                // "report.tar.gz" gives root "report.tar" and extension "gz", so the first
                // candidate is "report.tar (1).gz".
                val radice = nomeProposto.substringBeforeLast('.', nomeProposto)
                val estensione = nomeProposto.substringAfterLast('.', "")
                var indice = 1
                var candidato: String
                // The do-while never checks the bare name again, since the caller already found it
                // taken. The numbering starts at " (1)" and stops at the first free index, e.g.
                // "README" becomes "README (1)", then "README (2)".
                do {
                    candidato = if (estensione.isNotEmpty()) "$radice ($indice).$estensione" else "$radice ($indice)"
                    indice++
                } while (esisteInMediaStore(contesto, percorsoRelativoConSlash, candidato))
                candidato
            }
        }
    }

    /**
     * Scrive il file al percorso [percorsoRelativo] dentro l'albero SAF [uriAlbero],
     * creando le eventuali sottocartelle intermedie mancanti.
     */
    private fun pubblicaSuAlberoSaf(
        contesto: Context,
        fileStaging: File,
        percorsoRelativo: String,
        uriAlbero: Uri,
    ): String? {
        val alberoDocumenti = DocumentFile.fromTreeUri(contesto, uriAlbero) ?: return null
        // Blank segments are dropped, so "/a//b.txt" becomes ["a", "b.txt"]. A path made only of
        // separators yields no segments and returns null.
        val segmenti = percorsoRelativo.replace('\\', '/').split('/').filter { it.isNotBlank() }
        if (segmenti.isEmpty()) return null
        val nomeFile = segmenti.last()

        var cartellaCorrente = alberoDocumenti
        for (segmento in segmenti.dropLast(1)) {
            // An existing entry with the segment name is reused only if it is a directory;
            // otherwise a new directory is requested with that name.
            cartellaCorrente = cartellaCorrente.findFile(segmento)
                ?.takeIf { elemento -> elemento.isDirectory }
                ?: cartellaCorrente.createDirectory(segmento)
                        ?: return null
        }

        // I conflitti di nome vengono risolti prima di creare il file.
        val nomeRisolto = risolviNomeDuplicatoSaf(cartellaCorrente, nomeFile)
        // The MIME type passed to createFile is derived from the resolved name, matching the
        // MediaStore branch.
        val documentoFile = cartellaCorrente.createFile(tipoMime(nomeRisolto), nomeRisolto)
            ?: return null
        // Come nel ramo MediaStore: il documento già creato va eliminato se l'apertura
        // dello stream o la copia falliscono.
        try {
            contesto.contentResolver.openOutputStream(documentoFile.uri)?.use { uscita ->
                FileInputStream(fileStaging).use { entrata -> entrata.copyTo(uscita) }
            } ?: run {
                documentoFile.delete()
                return null
            }
        } catch (eccezione: Exception) {
            documentoFile.delete()
            throw eccezione
        }
        // Sovrascrittura: il provider ha dato al nuovo documento un nome libero; il file esistente
        // (mai una cartella) si elimina solo ora, a copia riuscita, e il nuovo ne prende il nome.
        if (documentoFile.name != nomeRisolto &&
            cartellaCorrente.findFile(nomeRisolto)?.takeIf { it.isFile }?.delete() == true) {
            documentoFile.renameTo(nomeRisolto)
        }
        return documentoFile.uri.toString()
    }

    /**
     * Equivalente SAF di [risolviNomeDuplicatoMediaStore]: decide la destinazione prima di
     * `createFile`. In sovrascrittura l'esistente resta finche' la copia non e' riuscita.
     */
    private fun risolviNomeDuplicatoSaf(cartella: DocumentFile, nomeProposto: String): String {
        cartella.findFile(nomeProposto) ?: return nomeProposto
        return when (Impostazioni.leggiModalitaDuplicato()) {
            Impostazioni.ModalitaDuplicato.SOVRASCRIVI,
            Impostazioni.ModalitaDuplicato.CHIEDI -> nomeProposto
            Impostazioni.ModalitaDuplicato.RINOMINAAUTOMATICA -> {
                // This is the same naming rule as the MediaStore branch, so both destinations
                // number duplicates identically: "a.txt" becomes "a (1).txt".
                val radice = nomeProposto.substringBeforeLast('.', nomeProposto)
                val estensione = nomeProposto.substringAfterLast('.', "")
                var indice = 1
                var candidato: String
                do {
                    candidato = if (estensione.isNotEmpty()) "$radice ($indice).$estensione" else "$radice ($indice)"
                    indice++
                } while (cartella.findFile(candidato) != null)
                candidato
            }
        }
    }
}
