package com.dortalin.nasosanshare.attraversamentonat

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

// Connessione tra due PC dietro NAT:
//  - questo oggetto prova a bucare il NAT (UDP hole punching): se riesce si apre
//    un canale dati "diretto" tra i due PC, se fallisce serve il passaggio via relay.
object AttraversamentoNat {

    data class Endpoint(val indirizzoPubblico: String, val porta: Int)

    // Tempo massimo di prova dell'hole punching prima di arrendersi.
    var timeoutHolePunchingMillis: Long = 4500L

    // Pausa tra un pacchetto e il successivo durante il bucamento.
    private var intervalloTraTentativiMillis: Long = 300L

    // Scambio degli endpoint pubblici: ciascuno riceve quello dell'altro.
    fun scambiaEndpoint(endpointMittente: Endpoint, endpointDestinatario: Endpoint): Pair<Endpoint, Endpoint> =
        Pair(endpointDestinatario, endpointMittente)

    // Prova il bucamento: null = nessun canale diretto, si resta sul fallback relay.
    fun tentaConnessioneDiretta(endpointRemoto: Endpoint, portaLocale: Int = 0): DatagramSocket? {
        var socket: DatagramSocket? = null
        return try {
            socket = DatagramSocket(portaLocale)
            // Each receive waits at most one pause before the next PUNCH, so about 4500 / 300 = 15
            // sends.
            socket.soTimeout = intervalloTraTentativiMillis.toInt()
            val indirizzoRemoto = InetAddress.getByName(endpointRemoto.indirizzoPubblico)
            val messaggioHole = "PUNCH".toByteArray(Charsets.UTF_8)
            val scadenza = System.currentTimeMillis() + timeoutHolePunchingMillis
            var raggiunto = false
            // The deadline is checked only between rounds, so the loop can overrun by up to one
            // receive timeout.
            while (System.currentTimeMillis() < scadenza && !raggiunto) {
                socket.send(DatagramPacket(messaggioHole, messaggioHole.size, indirizzoRemoto, endpointRemoto.porta))
                try {
                    // Any datagram counts as success, whatever its content. Anything past 64 bytes
                    // is dropped.
                    socket.receive(DatagramPacket(ByteArray(64), 64))
                    // Un ultimo PUNCH: l'altro lato, i cui primi pacchetti possono essere andati persi, lo riceve.
                    socket.send(DatagramPacket(messaggioHole, messaggioHole.size, indirizzoRemoto, endpointRemoto.porta))
                    raggiunto = true
                } catch (timeout: SocketTimeoutException) {
                    // la perforazione non è ancora arrivata a destinazione: si riprova
                }
            }
            if (raggiunto) {
                val risultato = socket
                // Clearing the variable keeps finally from closing the returned socket. The caller
                // owns it and must close it.
                socket = null
                risultato
            } else {
                // timeout: cade il diretto, resta il fallback su relay
                null
            }
        } catch (e: Exception) {
            null
        } finally {
            socket?.close()
        }
    }

    // Decisione di percorso per un invio: cade il diretto -> serve il passaggio via relay.
    fun eNecessarioPassaggioRelay(socketDiretto: DatagramSocket?): Boolean = socketDiretto == null
}
