package com.dortalin.nasosanshare

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.Color
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Gestione delle STRADE: trova le reti IPv4 attive del telefono e le classifica per tipo.
 */
object Strade {

    /** Elenca le interfacce IPv4 attive del telefono, una strada per rete.
     *  Il telefono può avere più strade simultanee (Wi-Fi + VPN + hotspot). */
    fun elencoAttive(contesto: Context): List<Strada> {
        // Via primaria: usa ConnectivityManager.
        val viaConnectivity = elencoAttiveViaConnectivity(contesto)
        // The interface scan runs only when the primary path yields nothing, so the two lists are
        // never merged.
        if (viaConnectivity.isNotEmpty()) return viaConnectivity
        // Se non ha trovato nulla, enumera direttamente le interfacce.
        return elencoAttiveViaInterfaccia(contesto)
    }

    /** Via primaria: `ConnectivityManager.getAllNetworks()` + `getLinkProperties()`. */
    private fun elencoAttiveViaConnectivity(contesto: Context): List<Strada> {
        val risultato = mutableListOf<Strada>()
        try {
            // Any exception in the loop is swallowed, so the caller may get only the networks read
            // before the failure.
            val cm = contesto.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return emptyList()
            cm.allNetworks.forEach { rete ->
                val caps = cm.getNetworkCapabilities(rete) ?: return@forEach
                val lp = cm.getLinkProperties(rete) ?: return@forEach
                // Networks whose transport is not one of the four handled here, for example
                // Bluetooth, are skipped entirely.
                val tipo = tipoDaCapacita(caps) ?: return@forEach
                // Prende il primo IPv4 di questa strada.
                lp.linkAddresses
                    .mapNotNull { it.address as? Inet4Address }
                    .firstOrNull()?.let { ipv4 ->
                        val host = ipv4.hostAddress ?: return@let
                        val parti = host.split(".")
                        if (parti.size == 4) {
                            val prefisso = "${parti[0]}.${parti[1]}.${parti[2]}"
                            // Without an interface name the adapter name is left empty.
                            val nomeAdattatore = lp.interfaceName ?: ""
                            risultato += Strada(prefisso, host, tipo, nomeAdattatore)
                        }
                    }
            }
        } catch (_: Exception) {}
        return risultato
    }

    private fun tipoDaCapacita(capacita: NetworkCapabilities): TipoStrada? {
        return when {
            // VPN is tested first, so a network reporting VPN together with another transport
            // counts as VPN.
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> TipoStrada.VPN
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> TipoStrada.WIFI
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> TipoStrada.CAVO
            capacita.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> TipoStrada.INTERNET
            else -> null
        }
    }

    /** Enumerazione della tabella interfacce di sistema, usata come fallback. */
    private fun elencoAttiveViaInterfaccia(contesto: Context): List<Strada> {
        val risultato = mutableListOf<Strada>()
        // Read once, before the loop, and applied to every interface with a generic name.
        val tipoSistemaAttivo = tipoReteSistema(contesto)
        try {
            val interfacce = NetworkInterface.getNetworkInterfaces()
            while (interfacce.hasMoreElements()) {
                val ni = interfacce.nextElement()
                // Solo interfacce SU e NON loopback (escludo l'andata/ritorno sul telefono stesso).
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    val addr = ia.address
                    val host = addr.hostAddress ?: continue
                    // Solo IPv4: IPv6 ha i ":" e non ci serve.
                    if (host.contains(":")) continue
                    val parti = host.split(".")
                    if (parti.size != 4) continue
                    val prefisso = "${parti[0]}.${parti[1]}.${parti[2]}"
                    val tipo = classificaTipo(ni.name, ni.displayName, tipoSistemaAttivo)
                    // One entry per IPv4 address, so an interface with two addresses yields two
                    // entries, unlike the primary path, which keeps only the first.
                    risultato += Strada(prefisso, host, tipo, ni.name)
                }
            }
        } catch (_: Exception) {
            // niente rete → lista (parziale o vuota)
        }
        return risultato
    }

    /** Tipo della rete ATTIVA di sistema: Wi-Fi / VPN / cavo / internet.
     *  Letto dal ConnectivityManager. */
    private fun tipoReteSistema(contesto: Context): TipoStrada? {
        return try {
            val cm = contesto.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            val net = cm.activeNetwork ?: return null
            val caps = cm.getNetworkCapabilities(net) ?: return null
            tipoDaCapacita(caps)
        } catch (_: Exception) { null }
    }

    private fun classificaTipo(nome: String, nomeVisualizzato: String, tipoSistemaAttivo: TipoStrada?): TipoStrada {
        // Both names are joined and lowercased, so matching ignores case and a hit in either name
        // counts.
        val nomi = "$nome $nomeVisualizzato".lowercase()
        return when {
            // These are substring tests checked before the prefix rules, so a name containing
            // "tun", "tap" or "ppp" anywhere becomes VPN even if it starts with "wlan" or "eth".
            nomi.contains("tailscale") || nomi.contains("wireguard") ||
            nomi.contains("openvpn") || nomi.contains("tun") ||
            nomi.contains("tap") || nomi.contains("ppp") -> TipoStrada.VPN
            nomi.startsWith("wlan")                        -> TipoStrada.WIFI
            nomi.startsWith("eth")                         -> TipoStrada.CAVO
            nomi.startsWith("rmnet") ||
            nomi.startsWith("radio") ||
            nomi.startsWith("ccmni")                       -> TipoStrada.INTERNET
            // Per le interfacce generiche tipo ncm0 / usb0 / rndis/+ come hotspot:
            tipoSistemaAttivo != null
            -> tipoSistemaAttivo
            else             -> TipoStrada.INTERNET
        }
    }

    /**
     * Wi-Fi and cable share the same colour.
     */
    fun colore(tipo: TipoStrada): Color = when (tipo) {
        TipoStrada.WIFI  -> Colori.stradaVeloce
        TipoStrada.CAVO  -> Colori.stradaVeloce
        TipoStrada.VPN   -> Colori.stradaMedia
        TipoStrada.INTERNET -> Colori.stradaLenta
    }

    fun etichetta(tipo: TipoStrada): String = when (tipo) {
        TipoStrada.WIFI  -> "Wifi"
        TipoStrada.CAVO  -> "Cavo"
        TipoStrada.VPN   -> "VPN"
        TipoStrada.INTERNET -> "Internet"
    }

}
