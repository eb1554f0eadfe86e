package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/**
 * Interroga via socket un dispositivo annunciante per verificare l'ingresso in una rete,
 * ottenerne le informazioni e la lista dei dispositivi bloccati.
 */
object GestoreIngressoRete {

    data class RisultatoVerifica(
        val esito: Boolean,
        val nome: String?,
        val motivo: String?,
        val policyOrigine: Int = 0,
        val versionePolicyOrigine: Int = 0
    )

    data class RisultatoInfoRete(
        /** Identificativo della rete; null se assente nella risposta o in caso di errore. */
        val idRete: String?,
        /** Nome leggibile; null in caso di errore. */
        val nome: String?,
        /** Vero se la rete richiede una password di ingresso. */
        val richiedePasswordIngresso: Boolean,
        /** Null se tutto ok, altrimenti un testo leggibile dell'errore. */
        val motivo: String?
    )

    /**
     * Applies to the connect step and to the wait for the reply, for every address tried.
     */
    var timeoutConnessioneMillis: Int = 5000

    /**
     * Variante con un unico indirizzo: vedi [verificaIngressoMulti].
     */
    fun verificaIngresso(idRete: String, indirizzoAnnunciante: String, password: String): RisultatoVerifica {
        return verificaIngressoMulti(idRete, listOf(indirizzoAnnunciante), password)
    }

    /**
     * Prova una verifica di ingresso a turno su ogni indirizzo di [indirizzi], fermandosi al primo
     * esito positivo. Se *tutti* falliscono, il motivo riportato e' quello dell'ultimo indirizzo
     * provato.
     */
    fun verificaIngressoMulti(idRete: String, indirizzi: List<String>, password: String): RisultatoVerifica {
        // With an empty address list no connection is attempted and this reason is returned.
        var ultimoMotivo = "nessun indirizzo disponibile"
        for (indirizzo in indirizzi) {
            val risultato = try {
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress(indirizzo, GestoreApp.portaTrasferimento),
                        timeoutConnessioneMillis
                    )
                    socket.soTimeout = timeoutConnessioneMillis

                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()

                    val richiesta = JSONObject()
                        .put("tipo", "verificaIngressoRete")
                        .put("idRete", idRete)
                        .put("password", password)
                        .put("idDispositivo", Identita.leggiIdDispositivo())
                    ProtocolloTrasporto.scriviRiga(output, richiesta)

                    val risposta = ProtocolloTrasporto.leggiRiga(input)
                        ?: return@use RisultatoVerifica(false, null, "connessione interrotta")

                    if (risposta.optBoolean("esito", false)) {
                        // On success nome is never null ("" if missing) and motivo is null;
                        // missing policy fields read as 0.
                        RisultatoVerifica(
                            true,
                            risposta.optString("nome", ""),
                            null,
                            risposta.optInt("policyOrigine", 0),
                            risposta.optInt("versionePolicyOrigine", 0)
                        )
                    } else {
                        RisultatoVerifica(false, null, "password errata o rete non piu' disponibile")
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a connect timeout or a malformed reply, counts as
                // failure for this address only; the loop moves on to the next one.
                RisultatoVerifica(false, null, e.message ?: "dispositivo non raggiungibile")
            }
            // Addresses after the first success are never contacted.
            if (risultato.esito) return risultato
            // The elvis keeps the previous reason if a failed result ever carries none.
            ultimoMotivo = risultato.motivo ?: ultimoMotivo
        }
        return RisultatoVerifica(false, null, ultimoMotivo)
    }

    /**
     * Chiede all'annunciante l'id e il nome della rete che condivide e se serve una password
     * di ingresso. Non richiede password.
     */
    fun richiediInfoRete(indirizzo: String): RisultatoInfoRete {
        return richiediInfoReteMulti(listOf(indirizzo))
    }

    /**
     * Prova a turno ogni indirizzo di [indirizzi] finche' uno risponde senza errori. Se tutti
     * falliscono, il motivo riportato e' quello dell'ultimo indirizzo provato.
     */
    fun richiediInfoReteMulti(indirizzi: List<String>): RisultatoInfoRete {
        var ultimoMotivo = "nessun indirizzo disponibile"
        for (indirizzo in indirizzi) {
            val risultato = try {
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress(indirizzo, GestoreApp.portaTrasferimento),
                        timeoutConnessioneMillis
                    )
                    socket.soTimeout = timeoutConnessioneMillis

                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()

                    val richiesta = JSONObject().put("tipo", "richiestaInfoRete")
                    ProtocolloTrasporto.scriviRiga(output, richiesta)

                    val risposta = ProtocolloTrasporto.leggiRiga(input)
                        ?: return@use RisultatoInfoRete(null, null, false, "connessione interrotta")
                    // nessunaRete takes precedence; any other fields in that reply are ignored.
                    if (risposta.optBoolean("nessunaRete", false)) {
                        RisultatoInfoRete(null, null, false, "il dispositivo non ha nessuna rete attiva da condividere")
                    } else {
                        // idRete stays null when the key is absent, while nome falls back to "",
                        // so a null nome only marks an error.
                        RisultatoInfoRete(
                            if (risposta.has("idRete")) risposta.getString("idRete") else null,
                            risposta.optString("nome", ""),
                            risposta.optBoolean("richiedePasswordIngresso", false),
                            null
                        )
                    }
                }
            } catch (e: Exception) {
                RisultatoInfoRete(null, null, false, e.message ?: "dispositivo non raggiungibile")
            }
            // nessun motivo di errore: l'indirizzo ha funzionato, si ferma qui.
            if (risultato.motivo == null) return risultato
            // Here motivo is non-null because the success case returned above.
            ultimoMotivo = risultato.motivo
        }
        return RisultatoInfoRete(null, null, false, ultimoMotivo)
    }

    /** Il testo canonico dell'elenco blocchi su cui si verifica la prova di appartenenza. */
    internal fun testoCanonicoBlocchi(idRete: String, elenco: List<String>, versione: Int): String =
        idRete + "|" + versione + "|" + elenco.sorted().joinToString(",")

    data class RisultatoListaBlocchi(val elenco: List<String>, val versione: Int)

    /** Richiede la lista dei dispositivi bloccati in una rete remota. */
    fun richiediListaBlocchi(indirizzo: String, idRete: String): RisultatoListaBlocchi? {
        return try {
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(indirizzo, GestoreApp.portaTrasferimento),
                    timeoutConnessioneMillis
                )
                socket.soTimeout = timeoutConnessioneMillis
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                val richiesta = JSONObject()
                    .put("tipo", "richiestaListaBlocchi").put("idRete", idRete)
                ProtocolloTrasporto.scriviRiga(output, richiesta)
                val risposta = ProtocolloTrasporto.leggiRiga(input) ?: return@use null
                // A missing array is reported as null, the same as a network failure, so callers
                // cannot tell them apart.
                val arr = risposta.optJSONArray("dispositiviBloccati") ?: return@use null
                // A non-string entry makes getString throw; the catch below turns that into null,
                // so the whole list is discarded.
                val elenco = (0 until arr.length()).map { arr.getString(it) }
                // A missing version reads as 0.
                val versione = risposta.optInt("versioneBlocchi", 0)
                // la lista blocchi deve provare l'appartenenza di chi la manda:
                // si scarta una lista che non la prova.
                val chiave = Reti.chiavePairingRete(idRete)
                if (chiave.isNotEmpty()) {
                    val prova = risposta.optString("provaBlocchi")
                    // Built from the parsed list and version, so a list or version changed in
                    // transit no longer matches the proof.
                    val testoCanonico = testoCanonicoBlocchi(idRete, elenco, versione)
                    if (!Sicurezza.verificaProvaAppartenenzaTesto(testoCanonico, chiave, prova)) {
                        LogDiagnostico.registraEvento(
                            "GestoreIngressoRete", "richiediListaBlocchi",
                            LogDiagnostico.Esito.ERRORE,
                            "lista blocchi non autenticata (prova appartenenza assente o non valida), scartata"
                        )
                        return@use null
                    }
                }
                // The list keeps the order it was received in; only the canonical text is sorted.
                RisultatoListaBlocchi(elenco, versione)
            }
        } catch (e: Exception) {
            null
        }
    }
}
