package com.dortalin.nasosanshare.impostazioni

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.dortalin.nasosanshare.pubblicazionefile.PubblicazioneFile

/**
 * Impostazioni dell'app, persistite in SharedPreferences.
 *
 * Ogni valore ha un default usato finche' l'utente non lo cambia (e anche
 * prima di [inizializza], quando le preferenze non sono ancora aperte).
 */
object Impostazioni {

    private const val prefsnome = "impostazioniprefs"
    private const val chiavecartelladestinazione = "cartelladestinazione"
    private const val chiavecartellalogsalvata = "cartellalogsalvata"
    private const val chiavemodalitaduplicato = "modalitaduplicato"
    private const val chiavemodalitacopiasposta = "modalitacopiasposta"
    private const val chiavemodalitanotificaarrivo = "modalitanotificaarrivo"
    private const val chiaveduratanotificaesito = "duratanotificaesito"
    private const val chiavesincronizzazioneinternet = "sincronizzazioneinternet"
    private const val chiavecomportamentochiusura = "comportamentochiusura"
    private const val chiavetimeoutinattivita = "timeoutinattivita"
    private const val chiaveprioritacandidatura = "prioritacandidatura"
    private const val chiavechiudialcompletamento = "chiudialcompletamento"
    private const val chiavecontrolliviamigliore = "controlliviamigliore"
    private const val chiaveupnpattivo = "upnpattivo"
    private const val chiaveavvioautomaticoboot = "avvioautomaticoboot"
    private const val chiavecandidaturaserver = "candidaturaserver"
    private const val chiavecronologiaattiva = "cronologiaattiva"
    private const val chiavelogtecnicoattivo = "logtecnicoattivo"

    /** Cosa fare quando nella destinazione esiste gia' un file con lo stesso nome. */
    enum class ModalitaDuplicato(val etichetta: String) {
        SOVRASCRIVI("Sovrascrivi"),
        RINOMINAAUTOMATICA("Rinomina automaticamente"),
        CHIEDI("Chiedi")
    }

    /** Sorte del file originale dopo un invio riuscito. */
    enum class ModalitaCopiaSposta(val etichetta: String) {
        COPIA("Copia"),
        SPOSTA("Sposta")
    }

    /** Comportamento all'arrivo di un invio (vedi Trasferimento.ModalitaConferma). */
    enum class ModalitaNotificaArrivo(val etichetta: String) {
        AUTOMATICA("Accetta automaticamente"),
        CONFERMA("Chiedi conferma"),
        PASSWORD("Chiedi sempre la password")
    }

    /** Dopo quanti minuti sparisce la notifica di esito; 0 = resta finche' non la si chiude. */
    enum class DurataNotificaEsito(val minuti: Int, val etichetta: String) {
        UNMINUTO(1, "1 minuto"),
        CINQUEMINUTI(5, "5 minuti"),
        QUINDICIMINUTI(15, "15 minuti"),
        MAI(0, "Mai")
    }

    enum class ModalitaSincronizzazioneInternet(val etichetta: String) {
        SEMPRE("Sempre attiva"),
        SOLOAPPAPERTA("Solo con l'app aperta")
    }

    enum class ComportamentoChiusura(val etichetta: String) {
        RESTAINBACKGROUND("Resta attiva in background"),
        CHIUDITUTTO("Chiudi tutto")
    }

    /** Minuti di inattivita' prima dell'uscita automatica; 0 o meno = disattivata. */
    enum class TimeoutInattivita(val minuti: Int, val etichetta: String) {
        MAI(0, "Mai"),
        TRENTAMINUTI(30, "30 minuti"),
        UNORA(60, "1 ora"),
        QUATTROORE(240, "4 ore")
    }

    /** Priorita' come server di riserva: valore piu' basso = scelto prima. */
    enum class PrioritaCandidaturaServer(val valore: Int, val etichetta: String) {
        ALTA(1, "Alta"),
        MEDIA(2, "Media"),
        BASSA(3, "Bassa")
    }

    private var prefs: SharedPreferences? = null

    fun inizializza(contesto: Context) {
        prefs = contesto.applicationContext.getSharedPreferences(prefsnome, Context.MODE_PRIVATE)
    }

    // Un valore salvato che non corrisponde piu' a un elemento torna al default.
    private inline fun <reified T : Enum<T>> leggiEnum(chiave: String, predefinito: T): T {
        val nome = prefs?.getString(chiave, null) ?: return predefinito
        return enumValues<T>().firstOrNull { it.name == nome } ?: predefinito
    }

    private fun salvaStringa(chiave: String, valore: String?) {
        prefs?.edit()?.putString(chiave, valore)?.apply()
    }

    private fun leggiSwitch(chiave: String, predefinito: Boolean) =
        prefs?.getBoolean(chiave, predefinito) ?: predefinito

    private fun salvaSwitch(chiave: String, valore: Boolean) {
        prefs?.edit()?.putBoolean(chiave, valore)?.apply()
    }

    // ---- Enum -------------------------------------------------------------

    fun leggiModalitaDuplicato() = leggiEnum(chiavemodalitaduplicato, ModalitaDuplicato.RINOMINAAUTOMATICA)
    fun impostaModalitaDuplicato(valore: ModalitaDuplicato) = salvaStringa(chiavemodalitaduplicato, valore.name)

    fun leggiModalitaCopiaSposta() = leggiEnum(chiavemodalitacopiasposta, ModalitaCopiaSposta.COPIA)
    fun impostaModalitaCopiaSposta(valore: ModalitaCopiaSposta) = salvaStringa(chiavemodalitacopiasposta, valore.name)

    fun leggiModalitaNotificaArrivo() = leggiEnum(chiavemodalitanotificaarrivo, ModalitaNotificaArrivo.AUTOMATICA)
    fun impostaModalitaNotificaArrivo(valore: ModalitaNotificaArrivo) = salvaStringa(chiavemodalitanotificaarrivo, valore.name)

    fun leggiDurataNotificaEsito() = leggiEnum(chiaveduratanotificaesito, DurataNotificaEsito.CINQUEMINUTI)
    fun impostaDurataNotificaEsito(valore: DurataNotificaEsito) = salvaStringa(chiaveduratanotificaesito, valore.name)

    fun leggiModalitaSincronizzazioneInternet() =
        leggiEnum(chiavesincronizzazioneinternet, ModalitaSincronizzazioneInternet.SEMPRE)
    fun impostaModalitaSincronizzazioneInternet(valore: ModalitaSincronizzazioneInternet) =
        salvaStringa(chiavesincronizzazioneinternet, valore.name)

    fun leggiComportamentoChiusura() = leggiEnum(chiavecomportamentochiusura, ComportamentoChiusura.RESTAINBACKGROUND)
    fun impostaComportamentoChiusura(valore: ComportamentoChiusura) = salvaStringa(chiavecomportamentochiusura, valore.name)

    fun leggiTimeoutInattivita() = leggiEnum(chiavetimeoutinattivita, TimeoutInattivita.MAI)
    fun impostaTimeoutInattivita(valore: TimeoutInattivita) = salvaStringa(chiavetimeoutinattivita, valore.name)

    fun leggiPrioritaCandidaturaServer() = leggiEnum(chiaveprioritacandidatura, PrioritaCandidaturaServer.MEDIA)
    fun impostaPrioritaCandidaturaServer(valore: PrioritaCandidaturaServer) = salvaStringa(chiaveprioritacandidatura, valore.name)

    // ---- Switch -----------------------------------------------------------

    fun eChiudiAlCompletamento() = leggiSwitch(chiavechiudialcompletamento, false)
    fun impostaChiudiAlCompletamento(valore: Boolean) = salvaSwitch(chiavechiudialcompletamento, valore)

    fun eControlliViaMiglioreAttivi() = leggiSwitch(chiavecontrolliviamigliore, true)
    fun impostaControlliViaMiglioreAttivi(valore: Boolean) = salvaSwitch(chiavecontrolliviamigliore, valore)

    // Spento di default: apre una porta sul router solo su richiesta.
    fun eUpnpAttivo() = leggiSwitch(chiaveupnpattivo, false)
    fun impostaUpnpAttivo(valore: Boolean) = salvaSwitch(chiaveupnpattivo, valore)

    fun eAvvioAutomaticoBoot() = leggiSwitch(chiaveavvioautomaticoboot, false)
    fun impostaAvvioAutomaticoBoot(valore: Boolean) = salvaSwitch(chiaveavvioautomaticoboot, valore)

    fun eCandidaturaServer() = leggiSwitch(chiavecandidaturaserver, false)
    fun impostaCandidaturaServer(valore: Boolean) = salvaSwitch(chiavecandidaturaserver, valore)

    // Cronologia opzionale, disattivata di default.
    fun eCronologiaAttiva() = leggiSwitch(chiavecronologiaattiva, false)
    fun impostaCronologiaAttiva(valore: Boolean) = salvaSwitch(chiavecronologiaattiva, valore)

    fun eLogTecnicoAttivo() = leggiSwitch(chiavelogtecnicoattivo, false)
    fun impostaLogTecnicoAttivo(valore: Boolean) = salvaSwitch(chiavelogtecnicoattivo, valore)

    // ---- Cartelle ---------------------------------------------------------

    /** [PubblicazioneFile.marcatoreCartellaDownloadPubblica] oppure l'URI di un albero SAF. */
    fun leggiCartellaDestinazione(): String =
        prefs?.getString(chiavecartelladestinazione, null) ?: PubblicazioneFile.marcatoreCartellaDownloadPubblica

    fun impostaCartellaDestinazione(valore: String) = salvaStringa(chiavecartelladestinazione, valore)

    /** URI della cartella scelta per salvare il log tecnico, null se mai scelta. */
    fun leggiCartellaLogSalvata(): String? = prefs?.getString(chiavecartellalogsalvata, null)

    fun impostaCartellaLogSalvata(valore: String?) = salvaStringa(chiavecartellalogsalvata, valore)

    /**
     * Nome leggibile della destinazione: "Download" per la cartella pubblica, altrimenti
     * il nome della cartella SAF (o il percorso nell'albero, se il provider non lo dice).
     */
    fun etichettaCartellaDestinazione(contesto: Context): String {
        val cartella = leggiCartellaDestinazione()
        if (cartella == PubblicazioneFile.marcatoreCartellaDownloadPubblica) return "Download"
        val uri = Uri.parse(cartella)
        val nome = try { DocumentFile.fromTreeUri(contesto, uri)?.name } catch (e: Exception) { null }
        if (!nome.isNullOrBlank()) return nome
        // Id del documento "volume:percorso": si mostra il percorso.
        val idAlbero = try { DocumentsContract.getTreeDocumentId(uri) } catch (e: Exception) { return cartella }
        return idAlbero.substringAfter(':').ifBlank { idAlbero }
    }

    /** Apre la destinazione corrente nel gestore file di sistema. */
    fun apriCartellaDestinazione(contesto: Context) {
        val cartella = leggiCartellaDestinazione()
        try {
            val intent = if (cartella == PubblicazioneFile.marcatoreCartellaDownloadPubblica) {
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
            } else {
                val uriAlbero = Uri.parse(cartella)
                val uriDocumento = DocumentsContract.buildDocumentUriUsingTree(
                    uriAlbero, DocumentsContract.getTreeDocumentId(uriAlbero)
                )
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uriDocumento, DocumentsContract.Document.MIME_TYPE_DIR)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            contesto.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(contesto, "Nessuna app per aprire la cartella", Toast.LENGTH_SHORT).show()
        }
    }
}
