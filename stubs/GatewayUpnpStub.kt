package stubs

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the home router that upnp/Upnp.kt maps a port on (an Internet Gateway Device):
 * answers SSDP M-SEARCH on 239.255.255.250:1900 joined on the loopback interface, serves its
 * description XML over HTTP on 127.0.0.1, and takes the SOAP calls AddPortMapping /
 * DeletePortMapping of WANIPConnection:1 on its control URL, keeping the mapping table
 * ([mappature]). Errors as a router gives them: 718 ConflictInMappingEntry, 714
 * NoSuchEntryInArray, 402 Invalid Args, 401 Invalid Action (HTTP 500 with a SOAP fault).
 *
 * The app sends its search to the group address, so the group must be routed to `lo`
 * ([instradaSsdpSuLoopback], or the same two `ip` commands in .ci/run): nothing leaves the machine.
 */
class GatewayUpnpStub : AutoCloseable {
    data class Mappatura(val portaEsterna: Int, val protocollo: String, val clienteInterno: String,
                         val portaInterna: Int, val descrizione: String, val durataSecondi: Int)

    /** Mapping table, keyed by "external port/protocol". */
    val mappature = ConcurrentHashMap<String, Mappatura>()

    private val tipoServizio = "urn:schemas-upnp-org:service:WANIPConnection:1"
    private val tipoDispositivo = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"
    private val uuid = "uuid:" + java.util.UUID.randomUUID()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/descrizione.xml") { rispondi(it, 200 to descrizione(), "text/xml; charset=utf-8") }
        createContext("/controllo/WANIPConn1") { scambio ->
            val azione = scambio.requestHeaders.getFirst("SOAPAction").orEmpty().trim('"').substringAfter('#')
            val corpo = scambio.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
            rispondi(scambio, esegui(azione, corpo), "text/xml; charset=\"utf-8\"")
        }
        start()
    }

    private val ssdp = MulticastSocket(1900).apply {
        joinGroup(InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), NetworkInterface.getByName("lo"))
    }

    private val threadSsdp = Thread {
        val buffer = ByteArray(2048)
        while (!ssdp.isClosed) {
            val pacchetto = DatagramPacket(buffer, buffer.size)
            try { ssdp.receive(pacchetto) } catch (e: Exception) { break }
            val righe = String(pacchetto.data, 0, pacchetto.length, Charsets.UTF_8).split("\r\n")
            if (!righe[0].startsWith("M-SEARCH")) continue
            val st = righe.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim() ?: continue
            if (st != "ssdp:all" && st != "upnp:rootdevice" && st != tipoDispositivo && st != tipoServizio) continue
            val risposta = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                "LOCATION: http://127.0.0.1:${http.address.port}/descrizione.xml\r\n" +
                "SERVER: Linux UPnP/1.0 GatewayUpnpStub/1.0\r\nST: $st\r\nUSN: $uuid::$st\r\n\r\n").toByteArray()
            ssdp.send(DatagramPacket(risposta, risposta.size, pacchetto.socketAddress))
        }
    }.apply { isDaemon = true; start() }

    private fun descrizione() = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$tipoDispositivo</deviceType><friendlyName>GatewayUpnpStub</friendlyName><UDN>$uuid</UDN>
<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>
<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>
<serviceList><service>
<serviceType>$tipoServizio</serviceType>
<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>
<controlURL>/controllo/WANIPConn1</controlURL>
<SCPDURL>/WANIPConn1.xml</SCPDURL>
</service></serviceList></device></deviceList></device></deviceList></device></root>"""

    private fun esegui(azione: String, corpo: String): Pair<Int, String> {
        fun argomento(nome: String) = Regex("<$nome>(.*?)</$nome>", RegexOption.DOT_MATCHES_ALL).find(corpo)?.groupValues?.get(1)?.trim()
        val porta = argomento("NewExternalPort")?.toIntOrNull()
        val protocollo = argomento("NewProtocol")?.uppercase()
        if (porta == null || protocollo !in setOf("TCP", "UDP")) return errore(402, "Invalid Args")
        val chiave = "$porta/$protocollo"
        when (azione) {
            "AddPortMapping" -> {
                val cliente = argomento("NewInternalClient").orEmpty()
                val portaInterna = argomento("NewInternalPort")?.toIntOrNull()
                if (cliente.isEmpty() || portaInterna == null) return errore(402, "Invalid Args")
                val esistente = mappature[chiave]
                if (esistente != null && esistente.clienteInterno != cliente) return errore(718, "ConflictInMappingEntry")
                mappature[chiave] = Mappatura(porta, protocollo!!, cliente, portaInterna,
                    argomento("NewPortMappingDescription").orEmpty(), argomento("NewLeaseDuration")?.toIntOrNull() ?: 0)
            }
            "DeletePortMapping" -> if (mappature.remove(chiave) == null) return errore(714, "NoSuchEntryInArray")
            else -> return errore(401, "Invalid Action")
        }
        return 200 to busta("<u:${azione}Response xmlns:u=\"$tipoServizio\"/>")
    }

    private fun busta(contenuto: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$contenuto</s:Body></s:Envelope>"

    private fun errore(codice: Int, descrizione: String) = 500 to busta(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$codice</errorCode>" +
            "<errorDescription>$descrizione</errorDescription></UPnPError></detail></s:Fault>")

    override fun close() {
        ssdp.close()
        http.stop(0)
    }

    companion object {
        /**
         * Routes the SSDP group to the loopback interface (`ip link set lo multicast on`,
         * `ip route replace 239.255.255.250/32 dev lo src 127.0.0.1`), needing root; fails
         * rather than let a search leave the machine.
         */
        fun instradaSsdpSuLoopback() {
            fun ip(vararg argomenti: String): String {
                val p = ProcessBuilder(listOf("ip") + argomenti).redirectErrorStream(true).start()
                return p.inputStream.bufferedReader().readText().also { p.waitFor() }
            }
            if (ip("route", "get", "239.255.255.250").contains("dev lo ")) return
            ip("link", "set", "lo", "multicast", "on")
            ip("route", "replace", "239.255.255.250/32", "dev", "lo", "src", "127.0.0.1")
            check(ip("route", "get", "239.255.255.250").contains("dev lo ")) { "SSDP group not routed to lo" }
        }
    }
}
