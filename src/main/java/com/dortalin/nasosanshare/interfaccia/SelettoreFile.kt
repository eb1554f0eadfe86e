package com.dortalin.nasosanshare.interfaccia

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.File
import java.io.FileOutputStream

/**
 * SelettoreFile - ogni contenuto scelto dal telefono viene COPIATO nella
 * cartella di staging prima dell'invio, e ne viene registrato l'uri
 * originale. Un contenuto non copiabile non si invia: niente falso successo.
 *
 * La staging vive in cacheDir del dispositivo corrente.
 */
object SelettoreFile {

    private const val nomeCartellaStaging = "invio_in_corso"

    /**
     * mkdirs runs on every call because pulisciStaging deletes the folder itself, not just its
     * contents.
     */
    private fun cartellaStaging(contesto: Context): File {
        val cartella = File(contesto.cacheDir, nomeCartellaStaging)
        cartella.mkdirs()
        return cartella
    }

    /** Svuota la cartella di staging con tutto il suo contenuto. */
    fun pulisciStaging(contesto: Context) {
        cartellaStaging(contesto).deleteRecursively()
    }

    /**
     * Copia un documento singolo in staging.
     * Ritorna il percorso assoluto del file in staging, oppure null se
     * il contenuto non e leggibile o la copia fallisce.
     *
     * @param registraOrigine vero per registrare in Trasferimento l'uri
     *   di origine del file copiato.
     */
    fun copiaDocumentoSingolo(
        contesto: Context,
        uri: Uri,
        registraOrigine: Boolean = true
    ): String? {
        return try {
            val nomeOriginale = nomeDaUri(contesto, uri)
            val nomeFile = sanificaNomeFile(nomeOriginale ?: ("file_" + System.currentTimeMillis()))
            var destinazione = File(cartellaStaging(contesto), nomeFile)
            // Un nome gia' in staging prende un suffisso numerato: nessuna copia ne sovrascrive un'altra.
            val radice = nomeFile.substringBeforeLast('.')
            var indice = 2
            while (destinazione.exists()) destinazione = File(destinazione.parentFile, "$radice (${indice++})" + nomeFile.removePrefix(radice))
            // The use block yields the copied byte count, never null, so the elvis fires only when
            // the provider returns no stream.
            contesto.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destinazione).use { output -> input.copyTo(output) }
            } ?: return null   // sorgente non leggibile: nessun invio
            if (registraOrigine) {
                // Registration comes after the copy, so a failed copy never leaves a recorded
                // origin.
                Trasferimento.registraOrigineSaf(destinazione.absolutePath, uri)
            }
            destinazione.absolutePath
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Crea direttamente in staging un file di testo con il contenuto dato.
     * Ritorna il percorso assoluto, oppure null se la scrittura fallisce.
     */
    fun creaFileTestoInStaging(contesto: Context, nomeBase: String, estensione: String, contenuto: String): String? {
        return try {
            val nomeFile = sanificaNomeFile(nomeBase + "." + estensione)
            val destinazione = File(cartellaStaging(contesto), nomeFile)
            destinazione.writeText(contenuto, Charsets.UTF_8)
            destinazione.absolutePath
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Copia ricorsiva di una cartella scelta come albero di documenti.
     * Ricrea l'albero sotto staging/<nomeCartella>/ e registra l'origine
     * di ogni singolo file. Ritorna i soli percorsi copiati con successo.
     */
    fun copiaAlberoCartella(contesto: Context, uriAlbero: Uri): List<String> {
        // A uri that is not a document tree yields no paths rather than an error.
        val radice = DocumentFile.fromTreeUri(contesto, uriAlbero) ?: return emptyList()
        val nomeRadice = sanificaNomeFile(radice.name ?: ("cartella_" + System.currentTimeMillis()))
        val cartellaDestinazione = File(cartellaStaging(contesto), nomeRadice)
        val risultato = ArrayList<String>()
        copiaRicorsiva(contesto, radice, cartellaDestinazione, risultato)
        return risultato
    }

    /**
     * Corpo ricorsivo della copia cartella.
     * I nomi dei documenti passano da sanificaNomeFile prima di
     * diventare nomi sul filesystem.
     */
    private fun copiaRicorsiva(
        contesto: Context,
        cartellaOrigine: DocumentFile,
        cartellaDestinazione: File,
        risultato: MutableList<String>
    ) {
        // Created even when the source folder is empty, so empty folders are recreated but add no
        // paths.
        cartellaDestinazione.mkdirs()
        for (documento in cartellaOrigine.listFiles()) {
            // Documents without a name are skipped, subfolders included, with everything under
            // them.
            val nomeSicuro = sanificaNomeFile(documento.name ?: continue)
            if (documento.isDirectory) {
                copiaRicorsiva(contesto, documento, File(cartellaDestinazione, nomeSicuro), risultato)
            } else {
                try {
                    val destinazioneFile = File(cartellaDestinazione, nomeSicuro)
                    // A null stream skips only this file; the loop goes on with the next document.
                    val input = contesto.contentResolver.openInputStream(documento.uri) ?: continue
                    input.use { fin -> FileOutputStream(destinazioneFile).use { fout -> fin.copyTo(fout) } }
                    Trasferimento.registraOrigineSaf(destinazioneFile.absolutePath, documento.uri)
                    // Added last, so the list holds only files whose copy and registration both
                    // succeeded.
                    risultato.add(destinazioneFile.absolutePath)
                } catch (e: Exception) {
                    // singolo file illeggibile: si salta, gli altri proseguono
                }
            }
        }
    }

    /**
     * Nome file sicuro: toglie il percorso (/ e \), i caratteri di
     * controllo e le sequenze ".."; se non resta nulla di valido usa
     * un nome con timestamp.
     */
    private fun sanificaNomeFile(nome: String): String {
        // Backslashes become slashes so both separators cut the path: "a\b/c.txt" keeps only
        // "c.txt".
        val senzaPercorso = nome.replace('\\', '/').substringAfterLast('/')
        val pulito = senzaPercorso.filter { it >= ' ' }
            .replace("..", "_")
            .trim()
        // A lone "." or an empty result would name the directory itself, so a timestamp name is
        // used instead.
        return if (pulito.isBlank() || pulito == ".") {
            "file_" + System.currentTimeMillis()
        } else {
            pulito
        }
    }

    /** Nome visualizzato del contenuto scelto, se il provider lo fornisce. */
    private fun nomeDaUri(contesto: Context, uri: Uri): String? {
        val cursore = contesto.contentResolver.query(uri, null, null, null, null) ?: return null
        cursore.use { c ->
            val indice = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // moveToFirst is needed before reading; a provider without DISPLAY_NAME gives index -1
            // and null.
            return if (indice >= 0 && c.moveToFirst()) c.getString(indice) else null
        }
    }
}
