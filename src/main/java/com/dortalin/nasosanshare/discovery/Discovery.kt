package com.dortalin.nasosanshare.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.dortalin.nasosanshare.Strade
import com.dortalin.nasosanshare.TipoStrada
import java.net.DatagramSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

/**
 * Scopre i dispositivi DortalinShare presenti in rete.
 * Ogni dispositivo annuncia periodicamente la propria presenza e ascolta gli annunci degli altri.
 */
object Discovery {

    var portaDiscovery = 47800
    var intervalloAnnuncioMillis = 5000L

    // Intervallo degli annunci in modalita' passiva
    var intervalloAnnuncioPassivoMillis = 15000L

    // All'avvio si manda qualche annuncio ravvicinato prima del ritmo normale
    var ripetizioniAnnuncioAvvio = 3
    var spaziaturaAnnuncioAvvioMillis = 900L

    // Buffer di ricezione per i pacchetti di annuncio (massima dimensione UDP)
    var dimensioneBufferAscoltoByte = 65535

    var sincronizzazioneInternetSempreAttiva = true

    // Indica se l'interfaccia grafica e' in primo piano.
    internal var guiInPrimoPiano: Boolean = false

    // Numero di server raggiungibili, aggiornato dall'esterno.
    internal var numeroServerRaggiungibili: Int = 0

    fun segnalaGuiInPrimoPiano(inPrimoPiano: Boolean) {
        guiInPrimoPiano = inPrimoPiano
    }

    fun aggiornaConteggioServerRaggiungibili(numero: Int) {
        numeroServerRaggiungibili = numero
    }

    // Ritmo della scansione attiva.
    var dimensioneGiroPrimoPiano = 254
    var dimensioneGiroBackgroundSenzaServer = 10
    var dimensioneGiroBackgroundConServer = 5

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes. The next two values are 60000 ms (one minute) and
     * 300000 ms (five minutes).
     */
    var pausaFinePrimoPianoMillis = 2 * 60 * 1000L
    var pausaBackgroundSenzaServerMillis = 60 * 1000L
    var pausaBackgroundConServerBaseMillis = 5 * 60 * 1000L

    // Pausa tra due sondaggi del server sull'IP VPN.
    var pausaSondaVpnMillis = 15_000L

    // Socket e thread dei loop (null quando fermo)
    internal var socketAnnuncio: DatagramSocket? = null
    internal var socketAscolto: DatagramSocket? = null
    internal var threadAnnuncio: Thread? = null
    internal var threadAscolto: Thread? = null
    internal var threadScansione: Thread? = null
    internal var threadSondaVpn: Thread? = null

    // Flag (volatile) per spegnere in modo pulito i loop in esecuzione
    @Volatile internal var attivo = false
    @Volatile internal var scansioneAttiva = false

    internal var contestoDiscovery: Context? = null

    // Tabella dei dispositivi visti
    internal val elencoDispositiviTrovati = ConcurrentHashMap<String, DispositivoTrovato>()

    // Callback invocato quando arriva o si aggiorna un annuncio
    internal var callbackTrovato: ((DispositivoTrovato) -> Unit)? = null

    // Descrive la rete annunciata da questo dispositivo.
    var fornisciInfoRete: (() -> InfoReteAnnuncio?)? = null

    var fornisciCandidatura: (() -> Pair<Boolean, Int>)? = null

    var alPromozioneServer: ((AnnuncioPromozioneServer) -> Unit)? = null

    var alReteEliminata: ((idRete: String, fingerprintEliminazione: String) -> Unit)? = null

    // Fornisce la chiave di pairing di una rete.
    var fornisciChiavePairing: ((idRete: String) -> String?)? = null

    var alStatiRelayRicevuti: ((List<StatoRelayAnnunciato>) -> Unit)? = null
    var fornisciStatiRelay: (() -> List<StatoRelayAnnunciato>)? = null

    // Indirizzi di server gia' noti per una rete.
    var fornisciIndirizziStorici: ((idRete: String) -> List<String>)? = null

    var fornisciCandidatiSondaggio: (() -> List<String>)? = null

    var fornisciDeveCercareAttivamente: (() -> Boolean)? = null

    var fornisciInviiSospesi: (() -> Boolean)? = null

    var fornisciIpServerAgganciato: (() -> String?)? = null

    var eMembroRete: ((idRete: String) -> Boolean)? = null

    var fornisciDatiInvito: ((idRete: String) -> DatiInvitoRete?)? = null

    var alVersioneBlocchiAnnunciata: ((String, Int, String) -> Unit)? = null

    // Lock multicast acquisito all'avvio e rilasciato allo stop.
    private var multicastLock: WifiManager.MulticastLock? = null

    // Informazioni della rete annunciata, separate dal dispositivo che annuncia.
    data class InfoReteAnnuncio(
        val idRete: String,
        val nome: String,
        val richiedePasswordIngresso: Boolean,
        // Versione dei blocchi della rete annunciata.
        val versioneBlocchi: Int = 0,
        // true se il server di questa rete e' attivo.
        val serverAttivo: Boolean = false,
    )

    data class StatoRelayAnnunciato(
        val idTrasferimento: String,
        val mittente: String,
        val destinatario: String,
        val byteTrasferiti: Long,
    )

    // Promozione a server annunciata da un dispositivo.
    data class AnnuncioPromozioneServer(
        val idRete: String,
        val idDispositivo: String,
        val nomeDispositivo: String,
        val indirizzoIp: String,
        val porta: Int,
    )

    data class DatiInvitoRete(
        val nome: String,
        val richiedePasswordIngresso: Boolean,
        val ipServerReale: String?,
    )

    // Un dispositivo rilevato nella rete
    data class DispositivoTrovato(
        val idDispositivo: String,
        val nomeDispositivo: String,
        val indirizzoIp: String,
        val porta: Int,
        val priorita: Int,
        var ultimoAnnuncio: Long,
        val idReteAnnunciata: String? = null,
        // Nome della rete annunciata.
        val nomeReteAnnunciata: String? = null,
        // true se la rete che questo dispositivo annuncia richiede la password di ingresso.
        val reteRichiedePasswordIngresso: Boolean = false,
        val candidatoServer: Boolean = false,
        val prioritaCandidatura: Int = Int.MAX_VALUE,
        // true se il server di questa rete e' attivo.
        val serverAttivo: Boolean = false,
        // Indirizzi IP posseduti dall'annunciante al momento dell'annuncio.
        val indirizziPropri: List<String> = emptyList(),
        // Versione del protocollo discovery (1 di default).
        val versioneProtocollo: Int = 1,
        // Reti fisiche scandite dall'annunciante.
        val retiFisicheScandite: List<String> = emptyList(),
    )

    enum class TipoConnessioneInternet {
        WIFI,
        DATIMOBILI,
        ALTRO,
        NESSUNA
    }

    fun impostaPorta(porta: Int) {
        portaDiscovery = porta
    }

    // Avvia discovery: annuncio periodico + ascolto continuo.
    fun avvia(contesto: Context, alTrovato: (DispositivoTrovato) -> Unit) {
        // A second call while already running returns without effect. The flag is set before the
        // loops start so they see it as true from their first check.
        if (attivo) return
        attivo = true
        callbackTrovato = alTrovato
        // Only the application context is kept, so this process-wide object does not hold on to an
        // Activity passed by the caller.
        contestoDiscovery = contesto.applicationContext
        acquisisciMulticastLock(contesto)
        avviaAnnuncio()
        avviaAscolto()
    }

    internal fun eIndirizzoIpNumerico(indirizzo: String): Boolean {
        // Blank input is rejected up front; isNumericAddress accepts only IP literals and never
        // resolves host names.
        if (indirizzo.isBlank()) return false
        return InetAddresses.isNumericAddress(indirizzo)
    }

    // Ferma tutto e chiude i socket.
    fun ferma() {
        // The flag is cleared before interrupting and closing, so loops woken by the interrupt or
        // by a closed socket see that they must stop.
        attivo = false
        threadAnnuncio?.interrupt()
        threadAscolto?.interrupt()
        threadScansione?.interrupt()
        threadSondaVpn?.interrupt()
        // Closing the sockets also unblocks threads waiting in receive, which an interrupt alone
        // does not do for a DatagramSocket.
        socketAnnuncio?.close()
        socketAscolto?.close()
        scansioneAttiva = false
        rilasciaMulticastLock()
    }

    private fun acquisisciMulticastLock(contesto: Context) {
        try {
            val wm = contesto.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as? WifiManager ?: return
            val lock = wm.createMulticastLock("nasosanshare_discovery")
            // With reference counting off, one release frees the lock however many times acquire
            // was called.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock
        } catch (_: Exception) {
            // Senza lock si prosegue comunque.
        }
    }

    private fun rilasciaMulticastLock() {
        try {
            // Release is attempted only while the lock is held, and any exception is swallowed so
            // the field is always reset to null.
            if (multicastLock?.isHeld == true) multicastLock?.release()
        } catch (_: Exception) { /* noop */ }
        multicastLock = null
    }

    // Primo indirizzo IPv4 delle interfacce attive non di loopback, oppure null.
    fun indirizzoIpLocale(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses.asSequence() }
                .firstOrNull {
                    // hostAddress can be null; such entries are skipped rather than matched.
                    val ip = it.address.hostAddress ?: return@firstOrNull false
                    // An IPv4 literal never contains a colon, so this excludes every IPv6 address,
                    // including link-local ones with a zone suffix.
                    !ip.contains(":") // solo IPv4
                }?.address?.hostAddress
        } catch (_: Exception) {
            // Any failure while enumerating interfaces gives the same result as finding no IPv4
            // address.
            null
        }
    }

    // Indirizzo da annunciare: quello della strada VPN attiva se presente, altrimenti l'IP locale.
    fun indirizzoAnnuncioProprio(contesto: Context): String? {
        // An active VPN route takes precedence over every local interface; if there are several,
        // only the first is used.
        val strada = Strade.elencoAttive(contesto).firstOrNull { it.tipo == TipoStrada.VPN }
        if (strada != null) return strada.indirizzoLocale
        return indirizzoIpLocale()
    }

    // Elenco dei dispositivi visti, ordinato per priorita' crescente.
    fun elencoTrovati(): List<DispositivoTrovato> =
        elencoDispositiviTrovati.values.sortedBy { it.priorita }

    fun tipoConnessioneInternet(contesto: Context): TipoConnessioneInternet {
        val manager = contesto.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return TipoConnessioneInternet.NESSUNA
        // A missing service, no active network or no capabilities all map to NESSUNA.
        val rete = manager.activeNetwork ?: return TipoConnessioneInternet.NESSUNA
        val capacita = manager.getNetworkCapabilities(rete) ?: return TipoConnessioneInternet.NESSUNA
        return when {
            // Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular transport
            // counts as WIFI.
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TipoConnessioneInternet.WIFI
            // Any other transport, such as Ethernet or a VPN without Wi-Fi or cellular underneath,
            // falls through to ALTRO.
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TipoConnessioneInternet.DATIMOBILI
            else -> TipoConnessioneInternet.ALTRO
        }
    }
}
