package com.dortalin.nasosanshare

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.RetiBloccateLocali
import com.dortalin.nasosanshare.discovery.avviaAscolto
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.instradamento.Instradamento
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject

// Aiuti comuni ai test di discovery e reti: due dispositivi via socket su loopback.

private val loopback = InetAddress.getLoopbackAddress()

/** Porte libere su loopback e moduli di reti e discovery inizializzati. */
internal fun preparaReteLoopback() {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    Discovery.portaDiscovery = DatagramSocket(0, loopback).use { it.localPort }
    GestoreApp.portaTrasferimento = ServerSocket(0, 1, loopback).use { it.localPort }
    Identita.inizializza(ctx); Impostazioni.inizializza(ctx); Reti.inizializza(ctx)
    RetiBloccateLocali.inizializza(ctx); RuoloServer.inizializza(ctx); Instradamento.inizializza(ctx)
}

/**
 * Discovery.avvia registra la callback di GestoreAppDiscovery e poi legge applicationContext,
 * che qui fallisce apposta prima che partano annunci in broadcast e scansione verso la LAN.
 */
internal fun collegaDiscovery() {
    val senzaLan = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getApplicationContext(): Context = throw IllegalStateException("solo loopback")
    }
    runCatching { GestoreAppDiscovery.avviaDiscovery(senzaLan) }
}

internal fun ascolta() { Discovery.avviaAscolto(); Thread.sleep(300) }

internal fun inviaUdp(json: JSONObject) = DatagramSocket().use {
    val dati = json.toString().toByteArray()
    it.send(DatagramPacket(dati, dati.size, loopback, Discovery.portaDiscovery))
}

internal fun attendi(condizione: () -> Boolean): Boolean {
    repeat(50) { if (condizione()) return true; Thread.sleep(100) }
    return false
}

/** Un "proprietario" su loopback che risponde a una sola richiesta. */
internal fun rispondiUnaVolta(gestore: (JSONObject, OutputStream) -> Unit): Thread {
    val server = ServerSocket(GestoreApp.portaTrasferimento, 1, loopback)
    return Thread {
        server.use { s -> s.accept().use { c -> gestore(ProtocolloTrasporto.leggiRiga(c.getInputStream())!!, c.getOutputStream()) } }
    }.also { it.start() }
}
