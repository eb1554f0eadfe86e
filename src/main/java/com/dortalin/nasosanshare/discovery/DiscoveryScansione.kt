package com.dortalin.nasosanshare.discovery

import android.content.Context
import com.dortalin.nasosanshare.Strada
import com.dortalin.nasosanshare.Strade
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface

// Scansione LAN e priorita' per interfaccia della classe Discovery.

// Cartografia della ricerca per rete fisica (indicatore di copertura). Una RETE FISICA
// e' identificata dal proprio prefisso (primi tre ottetti).
private const val finestraCoperturaMillis = 5L * 60 * 1000

private val cursorePerPrefisso = mutableMapOf<String, Int>()
private val scanditeLocali = mutableMapOf<String, Long>()

/** Prefisso -> momento in cui un peer vicino ha riferito di averlo ricercato. */
private val coperteDaPeer = mutableMapOf<String, Long>()

private val lucchettoCartografia = Any()

/** Registra che questo dispositivo ha appena sondato l'intero prefisso [prefisso]. */
internal fun registraReteFisicaScandita(prefisso: String) {
    if (prefisso.isEmpty()) return
    synchronized(lucchettoCartografia) {
        scanditeLocali[prefisso] = System.currentTimeMillis()
    }
}

/** True se un peer vicino ha ricercato [prefisso] negli ultimi cinque minuti. */
internal fun reteFisicaCopertaDaAltri(prefisso: String): Boolean {
    synchronized(lucchettoCartografia) {
        val momento = coperteDaPeer[prefisso] ?: return false
        // Old entries are never removed. Once they are outside the 300000 ms window they simply
        // report false.
        return System.currentTimeMillis() - momento < finestraCoperturaMillis
    }
}

/** I prefissi sondati in questa finestra da QUESTO dispositivo. */
internal fun retiFisicheScanditeRecenti(): List<String> = synchronized(lucchettoCartografia) {
    val adesso = System.currentTimeMillis()
    // Only prefixes this device swept in full are listed, because registration happens only after
    // a wrap-around.
    scanditeLocali
        .filterValues { adesso - it < finestraCoperturaMillis }
        .keys.toList()
}

/** Fonde i prefissi che un peer vicino riferisce di aver ricercato in questa finestra. */
internal fun fondiRetiFisicheScandite(prefissi: List<String>?) {
    if (prefissi.isNullOrEmpty()) return
    synchronized(lucchettoCartografia) {
        val adesso = System.currentTimeMillis()
        prefissi.forEach { prefisso ->
            if (prefisso.isNotEmpty()) coperteDaPeer[prefisso] = adesso
        }
    }
}

/**
 * Sonda le reti viste come Strade un host alla volta, con un cursore per prefisso che
 * riparte da dove aveva lasciato. Dimensione del giro e pausa di fine giro dipendono
 * dal primo piano e dal numero di server raggiungibili. Un secondo thread invia
 * annunci unicast verso gli indirizzi candidati.
 */
internal fun Discovery.avviaScansioneIncrementale() {
    if (scansioneAttiva) return
    scansioneAttiva = true
    threadScansione = Thread {
        while (attivo && scansioneAttiva) {
            try {
                // Ricerca attiva spenta: si attende senza sondare.
                val cerca = fornisciDeveCercareAttivamente
                if (cerca != null && !cerca()) {
                    Thread.sleep(pausaBackgroundSenzaServerMillis)
                    continue
                }
                val interfacce = contestoDiscovery?.let { Strade.elencoAttive(it) }
                    ?: emptyList()
                if (interfacce.isEmpty()) {
                    Thread.sleep(pausaBackgroundSenzaServerMillis)
                    continue
                }
                // Dimensione del giro e pausa di fine giro dipendono dal contesto.
                val dimensioneGiro: Int
                val pausaFineGiro: Long
                when {
                    guiInPrimoPiano -> {
                        dimensioneGiro = dimensioneGiroPrimoPiano
                        pausaFineGiro = pausaFinePrimoPianoMillis
                    }
                    numeroServerRaggiungibili > 0 -> {
                        dimensioneGiro = dimensioneGiroBackgroundConServer
                        // The pause grows linearly with the reachable servers. Example: with 3
                        // servers the pause is three times the base value.
                        pausaFineGiro = pausaBackgroundConServerBaseMillis *
                                numeroServerRaggiungibili
                    }
                    else -> {
                        dimensioneGiro = dimensioneGiroBackgroundSenzaServer
                        pausaFineGiro = pausaBackgroundSenzaServerMillis
                    }
                }
                for (interfaccia in interfacce) {
                    if (!attivo || !scansioneAttiva) break
                    // Un vicino ha gia' coperto questa rete fisica nella finestra: il
                    // giro la salta.
                    if (reteFisicaCopertaDaAltri(interfaccia.prefisso)) continue
                    // The cursor resumes each prefix where the previous round stopped. A new
                    // prefix starts at host 1. The map is top-level, so every Discovery in the
                    // process shares it.
                    var ottetto = cursorePerPrefisso[interfaccia.prefisso] ?: 1
                    var giroCompleto = false
                    for (tentativo in 0 until dimensioneGiro) {
                        if (!attivo || !scansioneAttiva) continue
                        val indirizzoDaSondare = "${interfaccia.prefisso}.$ottetto"
                        // Sonda: annuncio diretto all'host (UDP, porta discovery).
                        inviaAnnuncioUnicast(indirizzoDaSondare)
                        ottetto = if (ottetto >= 254) 1 else ottetto + 1
                        // Hosts run 1..254, skipping 0 and 255. A round is complete once the
                        // cursor wraps back to 1. Example: cursor at 250 with a round of 10 probes
                        // hosts 250..254 and 1..5, ends at 6, and marks the prefix complete.
                        if (ottetto == 1) giroCompleto = true
                    }
                    // The cursor is saved even when the round stops early, so the next round
                    // continues from the same host.
                    cursorePerPrefisso[interfaccia.prefisso] = ottetto
                    // Solo un prefisso esplorato fino al ritorno al primo host riceve
                    // il marchio di copertura condivisa.
                    if (giroCompleto) registraReteFisicaScandita(interfaccia.prefisso)
                }
                Thread.sleep(pausaFineGiro)
            } catch (_: InterruptedException) {
                // An interrupt from fermaScansioneIncrementale ends the thread even while it
                // sleeps.
                return@Thread
            }
        }
    }
    // Daemon threads do not keep the process alive on exit.
    threadScansione?.isDaemon = true
    threadScansione?.start()
    threadSondaVpn = Thread {
        // Sonda unicast verso gli indirizzi candidati forniti.
        try {
            while (attivo && scansioneAttiva) {
                val cerca = fornisciDeveCercareAttivamente
                if (cerca == null || cerca()) {
                    val candidati = fornisciCandidatiSondaggio?.invoke() ?: emptyList()
                    for (chiave in candidati) {
                        if (!attivo || !scansioneAttiva) break
                        // Keys may carry ":port". Only the part before the first colon is used,
                        // and a key with no colon is used whole.
                        inviaAnnuncioUnicast(chiave.substringBefore(":"))
                    }
                }
                Thread.sleep(pausaSondaVpnMillis)
            }
        } catch (_: InterruptedException) {
            // Terminazione in corso.
        }
    }
    threadSondaVpn?.isDaemon = true
    threadSondaVpn?.start()
}

internal fun Discovery.fermaScansioneIncrementale() {
    scansioneAttiva = false
    threadScansione?.interrupt()
    threadSondaVpn?.interrupt()
}

/**
 * Ricerca SU UNA SOLA rete: annuncia prima agli indirizzi storici noti per la rete che
 * ricadono nello stesso prefisso, poi a tutti gli host della sotto-rete, sempre col
 * codice invito (`idReteAttiva`) della rete.
 */
internal fun Discovery.ricercaSuStrada(strada: Strada, idReteAttiva: String) {
    if (idReteAttiva.isBlank()) return
    val ricerca = Thread {
        val prefisso = "${strada.prefisso}."
        // Prima gli host noti per la rete.
        val noti = fornisciIndirizziStorici?.invoke(idReteAttiva) ?: emptyList()
        for (chiave in noti) {
            val indirizzo = chiave.substringBefore(":")
            if (indirizzo.startsWith(prefisso)) {
                inviaAnnuncioUnicast(indirizzo, idReteInvito = idReteAttiva)
            }
        }
        // Poi l'intera sotto-rete, ottetto per ottetto.
        for (ottetto in 1..254) {
            inviaAnnuncioUnicast("${strada.prefisso}.$ottetto", idReteInvito = idReteAttiva)
        }
    }
    ricerca.isDaemon = true
    ricerca.start()
}

/**
 * Rinnova UN contatto di un'altra rete: un unico annuncio diretto al suo indirizzo, col
 * codice invito di quella rete.
 */
internal fun Discovery.rinnovaInvito(indirizzoIp: String, idReteAttiva: String) {
    if (idReteAttiva.isBlank()) return
    val invio = Thread { inviaAnnuncioUnicast(indirizzoIp, idReteInvito = idReteAttiva) }
    invio.isDaemon = true
    invio.start()
}

/**
 * Annuncio diretto a un indirizzo noto, utile dove il broadcast di rete locale non
 * arriva. Nessuna attesa di risposta.
 */
internal fun Discovery.inviaAnnuncioUnicast(
    indirizzo: String,
    sonda: Boolean = true,
    idReteInvito: String? = null
) {
    // Solo indirizzi NUMERICI: niente risoluzione di nomi.
    if (!Discovery.eIndirizzoIpNumerico(indirizzo)) return
    try {
        val dati = costruisciMessaggioAnnuncio(sonda, idReteInvito)
        DatagramSocket().use { socket ->
            socket.send(
                DatagramPacket(dati, dati.size, InetAddress.getByName(indirizzo), portaDiscovery)
            )
        }
    } catch (_: Exception) {
        // Indirizzo inutile o rete in transizione: silenzio.
    }
}

/**
 * Se il chiamante appartiene alla stessa rete (secondo [Discovery.eMembroRete]),
 * rispondiamo con un annuncio semplice diretto.
 */
internal fun Discovery.rispondiSeStessaRete(idReteRichiedente: String?, indirizzoMittente: String) {
    // A null or blank network id gets no reply.
    if (idReteRichiedente.isNullOrBlank()) return
    if (eMembroRete?.invoke(idReteRichiedente) == true) {
        inviaAnnuncioUnicast(indirizzoMittente, sonda = false)
    }
}

/**
 * The priorities are 0 for the same subnet as a local interface, 1 for a VPN or private range, and
 * 2 otherwise. The subnet check runs first and wins over the other rules.
 */
internal fun Discovery.classificaPriorita(indirizzoRemoto: String): Int {
    var tunnelVpnTrovato = false
    try {
        val interfacce = NetworkInterface.getNetworkInterfaces()
        while (interfacce.hasMoreElements()) {
            val interfaccia = interfacce.nextElement()
            if (!interfaccia.isUp || interfaccia.isLoopback) continue
            // Una VPN si riconosce dal nome dell'interfaccia.
            val nome = interfaccia.name
            val nomeVisualizzato = interfaccia.displayName
            if (interfacciaVpnPerNome(nome, nomeVisualizzato)) tunnelVpnTrovato = true
            for (indirizzoInterfaccia in interfaccia.interfaceAddresses) {
                val ipLocale = indirizzoInterfaccia.address.hostAddress ?: continue
                if (stessaSottorete(ipLocale, indirizzoRemoto, indirizzoInterfaccia.networkPrefixLength.toInt())) {
                    return 0
                }
            }
        }
    } catch (_: Exception) {
        // Nessuna interfaccia leggibile: fallback per indirizzo sotto.
    }
    // Con un tunnel attivo, gli indirizzi Tailscale contano come VPN.
    if (tunnelVpnTrovato && eIndirizzoTailscale(indirizzoRemoto)) return 1
    val riservato = indirizzoRemoto.startsWith("10.") ||
            indirizzoRemoto.startsWith("192.168.") ||
            Regex("^172\\.(1[6-9]|2[0-9]|3[0-1])\\.").containsMatchIn(indirizzoRemoto)
    return if (riservato) 1 else 2
}

internal fun Discovery.etichettaPriorita(priorita: Int): String = when (priorita) {
    0 -> "Wifi"
    1 -> "VPN"
    else -> "Internet"
}

/** Riconosce un'interfaccia VPN dal nome o dal nome visualizzato. */
private fun interfacciaVpnPerNome(nome: String, nomeVisualizzato: String): Boolean {
    val etichetta = (nome + " " + nomeVisualizzato).lowercase()
    // The match is on lowercase substrings of both names together. For example, "tun0" matches
    // "tun".
    return etichetta.contains("tailscale") || etichetta.contains("wireguard") ||
            etichetta.contains("openvpn") || etichetta.contains("tun") ||
            etichetta.contains("tap") || etichetta.contains("ppp")
}

/** IPv4 nell'intervallo CGNAT 100.64.0.0/10, spazio d'indirizzi usato da Tailscale. */
private fun eIndirizzoTailscale(indirizzo: String): Boolean {
    val parti = indirizzo.split(".")
    if (parti.size != 4) return false
    val primo = parti[0].toIntOrNull() ?: return false
    val secondo = parti[1].toIntOrNull() ?: return false
    return primo == 100 && secondo in 64..127
}

private fun stessaSottorete(indirizzoA: String, indirizzoB: String, prefisso: Int): Boolean {
    return try {
        val a = InetAddress.getByName(indirizzoA).address
        val b = InetAddress.getByName(indirizzoB).address
        // An IPv4 address compared with an IPv6 one is never the same subnet.
        if (a.size != b.size) return false
        var bitRimasti = prefisso
        for (i in a.indices) {
            // With prefix 0 the result is true at once. After all full bytes have matched, the
            // remaining bytes are not compared.
            if (bitRimasti <= 0) return true
            val bitOttetto = if (bitRimasti >= 8) 8 else bitRimasti
            // For a partial byte, the top bits are kept. Example: prefix 20 uses 0xFF, 0xFF, then
            // 4 bits, giving mask 0xF0 on the third byte.
            val maschera = (0xFF shl (8 - bitOttetto)) and 0xFF
            if ((a[i].toInt() and maschera) != (b[i].toInt() and maschera)) return false
            bitRimasti -= bitOttetto
        }
        true
    } catch (_: Exception) {
        // An address that cannot be parsed counts as a different subnet.
        false
    }
}
