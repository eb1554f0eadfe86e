package com.dortalin.nasosanshare.discovery

import com.dortalin.nasosanshare.identita.Identita
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

// Gestisce gli inviti a una rete ricevuti via UDP e invia al mittente l'esito dell'invito.
object DiscoveryInvito {

    // Chiamata per ogni invito ricevuto da una rete non bloccata localmente.
    var alInvitoRicevuto: ((DettaglioInvitoRicevuto) -> Unit)? = null
    // Chiamata per ogni esito di invito ricevuto da un altro dispositivo.
    var alEsitoInvitoRicevuto: ((EsitoInvitoRete, ipMittente: String) -> Unit)? = null

    fun gestisciInvitoRicevuto(oggetto: JSONObject, ipMittente: String) {
        // An invite without idRete is dropped before any reply, so its sender never gets
        // "inAttesa".
        val idRete = oggetto.optString("idRete").ifEmpty { return }
        // Invites for locally blocked networks get no reply and reach no listener.
        // rifiutaInvito is what adds the block.
        if (RetiBloccateLocali.eBloccataPerInvito(idRete)) return
        val nomeRete = oggetto.optString("nomeRete")

        // Avvisa il mittente che l'invito è in attesa di risposta; l'esito finale arriva da
        // accettaInvito/rifiutaInvito.
        inviaEsitoInvito(ipMittente, idRete, nomeRete, "inAttesa")

        // Indirizzo del server di verifica indicato nell'invito; vuoto se assente.
        val ipVerifica = oggetto.optString("ipServerReale", "")

        // With no listener set, the invite is lost even though the sender was already told
        // "inAttesa".
        alInvitoRicevuto?.invoke(
            DettaglioInvitoRicevuto(
                idRete = idRete,
                nomeRete = nomeRete,
                richiedePasswordIngresso = oggetto.optBoolean("reteRichiedePasswordIngresso", false),
                idDispositivoMittente = oggetto.optString("idDispositivo"),
                nomeDispositivoMittente = oggetto.optString("nomeDispositivo"),
                ipMittente = ipMittente,
                ipVerifica = ipVerifica,
            )
        )
    }

    fun gestisciEsitoInvitoRicevuto(oggetto: JSONObject, ipMittente: String) {
        // Results without idDispositivo are dropped. The other fields below may still be empty
        // strings.
        val idDispositivo = oggetto.optString("idDispositivo").ifEmpty { return }
        // Ignora gli esiti inviati da questo stesso dispositivo.
        if (idDispositivo == Identita.leggiIdDispositivo()) return
        // optString yields "" for missing keys, so idRete, nomeRete, nomeDispositivo and esito can
        // be empty.
        val esito = EsitoInvitoRete(
            idRete = oggetto.optString("idRete"),
            nomeRete = oggetto.optString("nomeRete"),
            idDispositivo = idDispositivo,
            nomeDispositivo = oggetto.optString("nomeDispositivo"),
            esito = oggetto.optString("esito"),
        )
        alEsitoInvitoRicevuto?.invoke(esito, ipMittente)
    }

    private fun inviaEsitoInvito(ipDestinatario: String, idRete: String, nomeRete: String, esito: String) {
        // If the address fails the numeric check, nothing is sent, so getByName never gets a host
        // name to resolve.
        if (!Discovery.eIndirizzoIpNumerico(ipDestinatario)) return
        try {
            val payload = JSONObject()
                .put("tipo", "esitoInvito")
                .put("idRete", idRete)
                .put("nomeRete", nomeRete)
                .put("idDispositivo", Identita.leggiIdDispositivo())
                .put("nomeDispositivo", Identita.leggiNomeDispositivo())
                .put("esito", esito)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Invio best-effort direttamente al mittente dell'invito; gli errori sono ignorati.
            DatagramSocket().use { presa ->
                presa.send(DatagramPacket(payload, payload.size, InetAddress.getByName(ipDestinatario), Discovery.portaDiscovery))
            }
        } catch (e: Exception) { }
    }

    // Comunica il rifiuto al mittente e blocca temporaneamente la rete in locale.
    fun rifiutaInvito(idRete: String, nomeRete: String, ipMittente: String) {
        inviaEsitoInvito(ipMittente, idRete, nomeRete, "rifiutato")
        // The block only filters later invites, so repeat invites for this network stop reaching
        // the listener.
        RetiBloccateLocali.bloccaTemporaneo(idRete, nomeRete)
    }

    // Comunica al mittente che l'invito è stato accettato.
    fun accettaInvito(idRete: String, nomeRete: String, ipMittente: String) {
        inviaEsitoInvito(ipMittente, idRete, nomeRete, "accettato")
    }
}
