/*
 * Serves one-shot request and reply exchanges with another device and supports incoming transfers.
 * Each gestisci method reads fields from an already parsed JSON request and looks up state held in
 * Reti, RuoloServer or Discovery. It then writes exactly one JSON object back through
 * ProtocolloTrasporto.scriviRiga. The two remaining helpers prepare the per-session folder for
 * received files and record a received transfer in the history. The object keeps no fields of its
 * own.
 */
package com.dortalin.nasosanshare

import com.dortalin.nasosanshare.cronologia.Cronologia
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.reti.Reti
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.sicurezza.Sicurezza
import com.dortalin.nasosanshare.trasferimento.Trasferimento

object ServizioRicezioneRoundTrip {

    /**
     * The order of the when branches matters: a blocked device is refused before the password is
     * checked, so even a correct password fails for it, and an unknown network is refused without
     * a check.
     */
    fun gestisciVerificaIngressoRete(richiesta: org.json.JSONObject, uscita: java.io.OutputStream) {
        val idRete = richiesta.optString("idRete")
        val password = richiesta.optString("password", "")
        val rete = Reti.leggiRete(idRete)
        val idDispositivo = richiesta.optString("idDispositivo", "")
        val esito = when {
            idDispositivo.isNotEmpty() && Reti.eDispositivoBloccato(idRete, idDispositivo) ->
                false
            rete == null -> false
            else -> Reti.verificaPasswordIngresso(idRete, password)
        }
        val risposta = org.json.JSONObject().put("esito", esito)
        // The non-null assertion holds because esito can only be true from the else branch, which
        // is reached only when rete is not null.
        if (esito) risposta.put("nome", rete!!.nome)
        // The origin policy is attached whenever its version is above 0, even when esito is false;
        // with version 0 both keys are omitted.
        val (policyOrigine, versioneOrigine) = Reti.policyOrigineWire(idRete)
        if (versioneOrigine > 0) {
            risposta.put("policyOrigine", policyOrigine).put("versionePolicyOrigine", versioneOrigine)
        }
        ProtocolloTrasporto.scriviRiga(uscita, risposta)
    }

    /**
     * Only a device whose stored network is marked as owner sends its real block list. That reply
     * also carries a proof computed from the canonical text of id, list and version and the
     * network pairing key. Any other case replies with an empty list, version 0 and no proof.
     */
    fun gestisciRichiestaListaBlocchi(richiesta: org.json.JSONObject, uscita: java.io.OutputStream) {
        val idRete = richiesta.optString("idRete")
        val rete = Reti.leggiRete(idRete)
        val risposta = org.json.JSONObject()
        if (rete != null && rete.eProprietario) {
            risposta.put("dispositiviBloccati", org.json.JSONArray(rete.dispositiviBloccati))
                .put("versioneBlocchi", rete.versioneBlocchi)
            val segreto = Reti.chiavePairingRete(idRete)
            val testoCanonico = GestoreIngressoRete.testoCanonicoBlocchi(
                idRete, rete.dispositiviBloccati, rete.versioneBlocchi
            )
            risposta.put("provaBlocchi", Sicurezza.provaAppartenenzaTesto(testoCanonico, segreto))
        } else {
            risposta.put("dispositiviBloccati", org.json.JSONArray()).put("versioneBlocchi", 0)
        }
        ProtocolloTrasporto.scriviRiga(uscita, risposta)
    }

    fun gestisciRichiestaCatalogo(richiesta: org.json.JSONObject, uscita: java.io.OutputStream) {
        // This request uses the all-lowercase keys idrete and catalogomittente.
        val idRete = richiesta.optString("idrete")
        val elencoMittente = richiesta.optJSONArray("catalogomittente")
        // The sender's entries are registered before the list is built below, so they appear in
        // this same reply. Entries without an id are skipped. A protocol version is passed only
        // when the key exists: a non-numeric value becomes 1, and an absent key becomes null. An
        // empty ip becomes null.
        if (idRete.isNotEmpty() && elencoMittente != null) {
            for (i in 0 until elencoMittente.length()) {
                val voceJson = elencoMittente.getJSONObject(i)
                val id = voceJson.optString("id")
                if (id.isEmpty()) continue
                val versione =
                    if (voceJson.has("protocolloVersione")) voceJson.optInt("protocolloVersione", 1)
                    else null
                RuoloServer.registraDispositivo(
                    idRete = idRete,
                    idDispositivo = id,
                    nomeProposto = voceJson.optString("nome"),
                    indirizzo = voceJson.optString("ip").takeIf { it.isNotEmpty() },
                    versioneProtocollo = versione
                )
            }
        }
        // Each known device reports only its first address, or an empty string if it has none.
        val elencoRitorno = org.json.JSONArray()
        if (idRete.isNotEmpty()) {
            RuoloServer.elencoDispositivi(idRete).forEach { dispositivo ->
                elencoRitorno.put(
                    org.json.JSONObject()
                        .put("id", dispositivo.idDispositivo)
                        .put("nome", dispositivo.nomeDispositivo)
                        .put("ip", dispositivo.indirizzi.firstOrNull() ?: "")
                        .put("protocolloVersione", dispositivo.versioneProtocollo)
                )
            }
        }
        // The roster stays an empty array unless the server role is active for this network.
        val roster = org.json.JSONArray()
        if (idRete.isNotEmpty() && RuoloServer.eRuoloServerAttivo(idRete)) {
            RuoloServer.elencoRoster(idRete).forEach { voce ->
                roster.put(
                    org.json.JSONObject()
                        .put("id", voce.idDispositivo)
                        .put("nome", voce.nomeDispositivo)
                )
            }
        }
        // relayattivi is always sent as an empty array.
        val risposta = org.json.JSONObject()
            .put("dispositivi", elencoRitorno)
            .put("relayattivi", org.json.JSONArray())
            .put("roster", roster)
        ProtocolloTrasporto.scriviRiga(uscita, risposta)
    }

    fun gestisciRichiestaInfoRete(uscita: java.io.OutputStream) {
        // If no provider is set, or it returns null, the reply carries only nessunaRete set to
        // true.
        val infoRete = Discovery.fornisciInfoRete?.invoke()
        val risposta = if (infoRete == null) {
            org.json.JSONObject().put("nessunaRete", true)
        } else {
            val oggettoRisposta = org.json.JSONObject()
                .put("idRete", infoRete.idRete)
                .put("nome", infoRete.nome)
                .put("richiedePasswordIngresso", infoRete.richiedePasswordIngresso)
            val (policyOrigine, versioneOrigine) = Reti.policyOrigineWire(infoRete.idRete)
            if (versioneOrigine > 0) {
                oggettoRisposta.put("policyOrigine", policyOrigine)
                oggettoRisposta.put("versionePolicyOrigine", versioneOrigine)
            }
            oggettoRisposta
        }
        ProtocolloTrasporto.scriviRiga(uscita, risposta)
    }

    fun costruisciFilePerRicezione(
        filesDir: java.io.File,
        arrayFile: org.json.JSONArray,
        idSessione: String
    ): List<Trasferimento.FileTrasferimento> {
        val cartellaBaseRicezione = java.io.File(filesDir, "ricezione_in_corso")
        val cartellaUnivocaRicezione = java.io.File(filesDir, "ricezione_in_corso/$idSessione")
        // Both paths are made canonical before comparison, so an idSessione such as "../x"
        // resolves outside ricezione_in_corso. In that case require throws
        // IllegalArgumentException before any file is decoded.
        require(
            cartellaUnivocaRicezione.canonicalFile.toPath()
                .startsWith(cartellaBaseRicezione.canonicalFile.toPath())
        ) { "Identificativo di sessione non valido" }
        return ProtocolloTrasporto.decodificaFile(arrayFile, cartellaUnivocaRicezione.absolutePath)
    }

    fun registraCronologia(
        idSessione: String,
        idMittente: String,
        nomeMittente: String,
        nomiFile: List<String>,
        byteTotali: Long,
        esito: Cronologia.Esito
    ) {
        // When history is disabled nothing is recorded; otherwise the entry is always stored with
        // direction RICEVUTO.
        if (!Impostazioni.eCronologiaAttiva()) return
        Cronologia.registraVoce(
            Cronologia.VoceCronologia(
                idSessione = idSessione,
                idAltroDispositivo = idMittente,
                nomeAltroDispositivo = nomeMittente,
                direzione = Cronologia.Direzione.RICEVUTO,
                nomiFile = nomiFile,
                byteTotali = byteTotali,
                esito = esito
            )
        )
    }
}
