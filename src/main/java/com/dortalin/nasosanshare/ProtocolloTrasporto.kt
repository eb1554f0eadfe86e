package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.trasferimento.Trasferimento
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formato delle righe di controllo sul socket di trasporto: un oggetto JSON
 * per riga in UTF-8. Dopo le righe, sullo stesso flusso, seguono i frame
 * binari cifrati: la lettura di una riga non consuma nessun byte oltre il
 * ritorno a capo.
 */
object ProtocolloTrasporto {

    // Intestazione X.509 fissa di una chiave pubblica X25519: seguono i 32 byte grezzi.
    private val prefissoX509X25519 = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00
    )

    /** Scrive [json] su una riga (JSON non contiene a capo letterali) e svuota il flusso. */
    fun scriviRiga(uscita: OutputStream, json: JSONObject) {
        uscita.write((json.toString() + "\n").toByteArray(Charsets.UTF_8))
        uscita.flush()
    }

    /**
     * Legge una riga un byte alla volta fino al '\n' escluso, senza bufferizzare
     * oltre. Null a fine flusso senza byte letti; una riga non JSON lancia JSONException.
     */
    fun leggiRiga(ingresso: InputStream): JSONObject? {
        val riga = ByteArrayOutputStream()
        while (true) {
            val b = ingresso.read()
            if (b == -1) {
                // Flusso chiuso: una riga senza a capo finale vale comunque.
                if (riga.size() == 0) return null
                break
            }
            if (b == '\n'.code) break
            riga.write(b)
        }
        return JSONObject(riga.toString(Charsets.UTF_8.name()).trimEnd('\r'))
    }

    /** Chiave pubblica X25519 come Base64 dei suoi 32 byte grezzi. */
    fun codificaChiavePubblica(chiave: PublicKey): String {
        val codificata = chiave.encoded
        return Base64.getEncoder().encodeToString(codificata.copyOfRange(codificata.size - 32, codificata.size))
    }

    /** Inversa di [codificaChiavePubblica]. */
    fun decodificaChiavePubblica(testo: String): PublicKey {
        val grezza = Base64.getDecoder().decode(testo)
        require(grezza.size == 32) { "Chiave pubblica X25519 non valida" }
        // Stesso provider che genera le coppie in Sicurezza, perche' l'accordo di chiave la accetti.
        val provider = KeyPairGenerator.getInstance("X25519").provider
        return KeyFactory.getInstance("X25519", provider).generatePublic(X509EncodedKeySpec(prefissoX509X25519 + grezza))
    }

    /** Manifest dei file: percorso relativo, dimensione e hash atteso di ciascuno. */
    fun codificaFile(file: List<Trasferimento.FileTrasferimento>): JSONArray {
        val elenco = JSONArray()
        file.forEach { f ->
            val voce = JSONObject()
                .put("percorsoRelativo", f.percorsoRelativo)
                .put("dimensione", f.dimensione)
            f.hashAtteso?.let { voce.put("hashAtteso", it) }
            elenco.put(voce)
        }
        return elenco
    }

    /**
     * Dal manifest ai file da ricevere in staging sotto [cartellaBase]. Un percorso
     * con segmenti ".." o che esce da [cartellaBase] fa rifiutare l'intero manifest.
     */
    fun decodificaFile(elenco: JSONArray, cartellaBase: String): List<Trasferimento.FileTrasferimento> {
        val base = File(cartellaBase).canonicalFile
        return (0 until elenco.length()).map { i ->
            val voce = elenco.getJSONObject(i)
            val percorsoRelativo = voce.getString("percorsoRelativo")
            val locale = File(base, percorsoRelativo).canonicalFile
            require(
                percorsoRelativo.replace('\\', '/').split('/').none { it == ".." } &&
                    locale.toPath().startsWith(base.toPath()) && locale != base
            ) { "Percorso non sicuro nel manifest: $percorsoRelativo" }
            Trasferimento.FileTrasferimento(
                percorsoRelativo = percorsoRelativo,
                percorsoLocale = locale.absolutePath,
                dimensione = voce.getLong("dimensione"),
                hashAtteso = if (voce.isNull("hashAtteso")) null else voce.getString("hashAtteso")
            )
        }
    }

    /** Modalita' di conferma della ricezione secondo l'impostazione di notifica d'arrivo. */
    fun modalitaConfermaDaImpostazioni(): Trasferimento.ModalitaConferma =
        when (Impostazioni.leggiModalitaNotificaArrivo()) {
            Impostazioni.ModalitaNotificaArrivo.AUTOMATICA -> Trasferimento.ModalitaConferma.AUTOMATICA
            Impostazioni.ModalitaNotificaArrivo.CONFERMA -> Trasferimento.ModalitaConferma.CONFERMA
            Impostazioni.ModalitaNotificaArrivo.PASSWORD -> Trasferimento.ModalitaConferma.PASSWORD
        }
}
