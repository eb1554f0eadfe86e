package com.dortalin.nasosanshare.reti

import android.content.Context
import android.content.SharedPreferences
import com.dortalin.nasosanshare.GestoreApp
import com.dortalin.nasosanshare.bootstrap.Bootstrap
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.inviaAnnuncioPromozioneServer
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.impostazioni.Impostazioni
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import com.dortalin.nasosanshare.upnp.Upnp
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Archivio multi-rete (personale del dispositivo).
 *
 * Un dispositivo può essere membro di più reti. Ogni rete ha un proprio nome (disambiguato
 * a livello locale se collide con un'altra rete nota), una password di ingresso e una di
 * trasferimento, entrambe facoltative. La cronologia d'uso (`ultimoUtilizzo`,
 * `ordineScoperta`) serve a proporre per prime le reti usate di recente. Una rete alla volta
 * è "attiva". Tutto persistito in SharedPreferences.
 */
object Reti {

    // Una rete nota a questo dispositivo.
    // `passwordIngresso` / `passwordTrasferimento`: `null` significa "senza password".
    data class Rete(
        val idRete: String,
        var nome: String,
        var passwordIngresso: String? = null,
        var passwordTrasferimento: String? = null,
        var ultimoUtilizzo: Long = 0L,
        // Ordine crescente in cui la rete è stata conosciuta: usato come spareggio quando due
        // reti hanno lo stesso `ultimoUtilizzo`.
        var ordineScoperta: Int = 0,
        // `true` se questo dispositivo è il proprietario della rete.
        var eProprietario: Boolean = false,
        // ID del dispositivo noto come proprietario della rete (`null` finché non è noto).
        var idProprietarioConosciuto: String? = null,
        // ID dei dispositivi bloccati in questa rete.
        var dispositiviBloccati: MutableList<String> = mutableListOf(),
        // Versione dell'elenco `dispositiviBloccati`: cresce a ogni blocco/sblocco locale.
        var versioneBlocchi: Int = 0,
        // Politica origine file condivisa in questa rete. USA_BASE = nessuna politica per
        // questa rete, si usa quella di base (`Impostazioni.leggiModalitaCopiaSposta()`).
        var policyOrigineFileRete: PolicyOrigineFileRete = PolicyOrigineFileRete.USA_BASE,
        // Versione di [policyOrigineFileRete]: il proprietario la incrementa a ogni modifica,
        // gli altri adottano solo versioni strettamente più nuove.
        var versionePolicyOrigine: Int = 0,
    )

    // Livelli della politica origine file condivisa per rete.
    // USA_BASE = nessuna indicazione per questa rete: si usa la propria base
    // (`Impostazioni.leggiModalitaCopiaSposta()`). COPIA/SPOSTA = valore condiviso.
    enum class PolicyOrigineFileRete(val etichetta: String) {
        /**
         * Constant names are what gets stored (persisti writes `name`, inizializza reads it back
         * with `valueOf`). Renaming a constant makes saved networks fall back to USA_BASE. Only
         * `etichetta` is display text.
         */
        USA_BASE("Usa impostazione base"),
        COPIA("Copia"),
        SPOSTA("Sposta"),
    }

    /**
     * These key strings name data already saved on the device. Renaming any of them makes the
     * stored networks, active id, preferred id or counter unreadable, and loading starts empty.
     */
    private const val prefsnome = "retiprefs"
    private const val chiaveelencoreti = "elencoreti"
    private const val chiaveidreteattiva = "idreteattiva"
    private const val chiaveidretepredefinita = "idretepredefinita"
    private const val chiaveprossimoordinescoperta = "prossimoordinescoperta"

    private var prefs: SharedPreferences? = null
    private val elencoReti = ConcurrentHashMap<String, Rete>()
    private var idReteAttiva: String? = null
    // Rete preferita (opzionale): vi si ritorna con [tornaAllaPreferita].
    private var idRetePredefinita: String? = null
    private var prossimoOrdineScoperta: Int = 0

    // Va chiamata prima di usare qualsiasi altra funzione.
    fun inizializza(contesto: Context) {
        // A non-null `prefs` means loading already happened, so later calls keep the first
        // context's data and never reload.
        if (prefs != null) return // già inizializzata
        prefs = contesto.applicationContext.getSharedPreferences(prefsnome, Context.MODE_PRIVATE)

        val json = prefs!!.getString(chiaveelencoreti, null)
        if (!json.isNullOrBlank()) {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val rete = Rete(
                    idRete = o.getString("idRete"),
                    nome = o.getString("nome"),
                    passwordIngresso = if (o.isNull("passwordIngresso")) null else o.getString("passwordIngresso"),
                    passwordTrasferimento = if (o.isNull("passwordTrasferimento")) null else o.getString("passwordTrasferimento"),
                    ultimoUtilizzo = o.optLong("ultimoUtilizzo", 0L),
                    ordineScoperta = o.optInt("ordineScoperta", 0),
                    eProprietario = o.optBoolean("eProprietario", false),
                    idProprietarioConosciuto = if (o.isNull("idProprietarioConosciuto") || !o.has("idProprietarioConosciuto")) null else o.getString("idProprietarioConosciuto"),
                    dispositiviBloccati = if (o.has("dispositiviBloccati")) {
                        val a = o.getJSONArray("dispositiviBloccati")
                        (0 until a.length()).map { a.getString(it) }.toMutableList()
                    } else mutableListOf(),
                    versioneBlocchi = o.optInt("versioneBlocchi", 0),
                    policyOrigineFileRete = try {
                        // An unknown or renamed constant makes `valueOf` throw, and the network
                        // loads with USA_BASE instead of failing the whole list.
                        PolicyOrigineFileRete.valueOf(o.optString("policyOrigineFileRete", PolicyOrigineFileRete.USA_BASE.name))
                    } catch (_: Exception) { PolicyOrigineFileRete.USA_BASE },
                    versionePolicyOrigine = o.optInt("versionePolicyOrigine", 0),
                )
                // If the saved array repeats an `idRete`, the later entry wins.
                elencoReti[rete.idRete] = rete
            }
        }
        // The saved active id may name a network no longer listed. In that case leggiReteAttiva
        // returns null.
        idReteAttiva = prefs!!.getString(chiaveidreteattiva, null)
        idRetePredefinita = prefs!!.getString(chiaveidretepredefinita, null)
        prossimoOrdineScoperta = prefs!!.getInt(chiaveprossimoordinescoperta, 0)
    }

    /**
     * Rewrites the whole list on every change. `apply()` writes asynchronously. Before
     * inizializza, `prefs` is null and nothing is saved.
     */
    private fun persisti() {
        val array = JSONArray()
        for (rete in elencoReti.values) {
            array.put(JSONObject().apply {
                put("idRete", rete.idRete)
                put("nome", rete.nome)
                // On Android, putting a null value removes the key. A missing key still reads back
                // as null on load because `isNull` is true for absent keys.
                put("passwordIngresso", rete.passwordIngresso)
                put("passwordTrasferimento", rete.passwordTrasferimento)
                put("ultimoUtilizzo", rete.ultimoUtilizzo)
                put("ordineScoperta", rete.ordineScoperta)
                put("eProprietario", rete.eProprietario)
                put("idProprietarioConosciuto", rete.idProprietarioConosciuto)
                put("dispositiviBloccati", JSONArray(rete.dispositiviBloccati))
                put("versioneBlocchi", rete.versioneBlocchi)
                put("policyOrigineFileRete", rete.policyOrigineFileRete.name)
                put("versionePolicyOrigine", rete.versionePolicyOrigine)
            })
        }
        prefs?.edit()
            ?.putString(chiaveelencoreti, array.toString())
            ?.putString(chiaveidreteattiva, idReteAttiva)
            ?.putString(chiaveidretepredefinita, idRetePredefinita)
            ?.putInt(chiaveprossimoordinescoperta, prossimoOrdineScoperta)
            ?.apply()
    }

    // Crea una rete nuova con nome unico fra le reti note (disambiguato se serve). Le password
    // sono facoltative (vuoto/null = senza password). `ultimoUtilizzo` parte a 0 (= mai usata).
    fun creaRete(
        nomeProposto: String,
        passwordIngresso: String?,
        passwordTrasferimento: String?,
    ): Rete {
        val nomeDisambiguato = Identita.generaAliasDisambiguazione(
            nomeProposto.trim(), elencoReti.values.map { it.nome }.toSet(),
        )
        val rete = Rete(
            idRete = UUID.randomUUID().toString(),
            nome = nomeDisambiguato,
            passwordIngresso = passwordIngresso?.takeIf { it.isNotBlank() },
            passwordTrasferimento = passwordTrasferimento?.takeIf { it.isNotBlank() },
            ordineScoperta = prossimoOrdineScoperta,
            eProprietario = true, // chi la crea ne è il proprietario
        )
        // The counter only grows and is persisted, so discovery order is never reused, even after
        // a network is removed.
        prossimoOrdineScoperta += 1
        elencoReti[rete.idRete] = rete
        persisti()
        return rete
    }

    // Registra una rete scoperta altrove. Se la rete (stesso idRete) è già nota non tocca
    // nome e password esistenti. In entrambi i casi, se arriva una politica origine con
    // versione valida, prova ad adottarla.
    fun registraReteTrovata(idRete: String, nomeProposto: String, passwordIngressoConfermata: String?,
                            policyOrigine: Int = 0, versionePolicyOrigine: Int = 0): Rete =
        elencoReti[idRete] ?: run {
            // The name is used as received (not trimmed) and is disambiguated only when the id is
            // new. Known networks keep their name.
            val rete = Rete(
                idRete = idRete,
                nome = Identita.generaAliasDisambiguazione(
                    nomeProposto, elencoReti.values.map { it.nome }.toSet(),
                ),
                passwordIngresso = passwordIngressoConfermata?.takeIf { it.isNotBlank() },
                ordineScoperta = prossimoOrdineScoperta,
            )
            prossimoOrdineScoperta += 1
            elencoReti[idRete] = rete
            persisti()
            rete
        }.also {
            if (versionePolicyOrigine > 0) {
                // Also runs for already known networks. Stale or equal versions are rejected
                // inside.
                adottaPolicyOrigineWire(idRete, policyOrigine, versionePolicyOrigine)
            }
        }

    // Ritorna le reti nell'ordine in cui vanno mostrate: più recente prima, a parità di
    // `ultimoUtilizzo` in ordine di scoperta crescente.
    fun elencoOrdinato(): List<Rete> =
        elencoReti.values.sortedWith(compareByDescending<Rete> { it.ultimoUtilizzo }.thenBy { it.ordineScoperta })

    fun leggiRete(idRete: String): Rete? = elencoReti[idRete]

    // Sposta una rete di una posizione (-1 su, +1 giu') in [elencoOrdinato], scambiandone
    // le chiavi d'ordine con la vicina.
    fun spostaRete(idRete: String, delta: Int) {
        val elenco = elencoOrdinato()
        val i = elenco.indexOfFirst { it.idRete == idRete }
        if (i < 0) return
        val vicina = elenco.getOrNull(i + delta) ?: return
        val rete = elenco[i]
        rete.ultimoUtilizzo = vicina.ultimoUtilizzo.also { vicina.ultimoUtilizzo = rete.ultimoUtilizzo }
        rete.ordineScoperta = vicina.ordineScoperta.also { vicina.ordineScoperta = rete.ordineScoperta }
        persisti()
    }

    // Risolve la rete locale a cui appartiene un terminale annunciato.
    // Preferisce sempre `idRete`; il nome serve solo come ripiego.
    fun reteMembroPerAnnuncio(idReteAnnunciata: String?, nomeReteAnnunciata: String?): Rete? {
        if (!idReteAnnunciata.isNullOrEmpty()) {
            elencoReti[idReteAnnunciata]?.let { return it }
        }
        // The name is matched only when no id is announced. An announced id that is unknown
        // matches nothing, because every stored network's idRete equals its map key.
        if (nomeReteAnnunciata.isNullOrEmpty()) return null
        return elencoReti.values.firstOrNull { rete ->
            rete.nome.equals(nomeReteAnnunciata, ignoreCase = true) &&
                (idReteAnnunciata.isNullOrEmpty() || rete.idRete == idReteAnnunciata)
        }
    }

    // Imposta la politica origine file di una rete; se siamo proprietari ne incrementa la
    // versione.
    fun impostaPolicyOrigineFile(idRete: String, valore: PolicyOrigineFileRete) {
        val rete = elencoReti[idRete] ?: return
        rete.policyOrigineFileRete = valore
        // Only the owner raises the version. A member's local change keeps the old version, so any
        // strictly newer received version overwrites it.
        if (rete.eProprietario) rete.versionePolicyOrigine += 1
        persisti()
    }

    // Adotta una politica origine ricevuta, solo se COPIA/SPOSTA e con versione strettamente
    // più nuova di quella salvata. Ritorna `true` se l'ha adottata.
    fun adottaPolicyOrigineRicevuta(idRete: String, valore: PolicyOrigineFileRete, versione: Int): Boolean {
        if (versione <= 0) return false
        if (valore != PolicyOrigineFileRete.COPIA && valore != PolicyOrigineFileRete.SPOSTA) return false
        val rete = elencoReti[idRete] ?: return false
        // Example: saved version 3. Receiving 3 is rejected, receiving 4 is adopted. USA_BASE and
        // versions ≤ 0 are never adopted.
        if (versione <= rete.versionePolicyOrigine) return false
        rete.policyOrigineFileRete = valore
        rete.versionePolicyOrigine = versione
        persisti()
        return true
    }

    // Politica origine da trasmettere: (valore 0 = copia / 1 = sposta, versione).
    // (0, 0) = nessuna indicazione (rete sconosciuta o nessuna versione valida).
    fun policyOrigineWire(idRete: String): Pair<Int, Int> {
        val rete = elencoReti[idRete] ?: return 0 to 0
        if (rete.eProprietario) {
            // The value 0 also means copy. (0, 0) is recognisable as "no indication" only because
            // the version is 0.
            if (rete.versionePolicyOrigine <= 0) return 0 to 0
            // The owner sends its effective mode. With USA_BASE and a base of SPOSTA at version 2,
            // it sends (1, 2).
            val v = if (policyOrigineEffettiva(idRete) == Impostazioni.ModalitaCopiaSposta.SPOSTA) 1 else 0
            return v to rete.versionePolicyOrigine
        }
        if (rete.versionePolicyOrigine <= 0) return 0 to 0
        // Non proprietario: ritrasmette la politica concordata per la rete.
        if (rete.policyOrigineFileRete != PolicyOrigineFileRete.COPIA &&
            rete.policyOrigineFileRete != PolicyOrigineFileRete.SPOSTA) return 0 to 0
        val v = if (rete.policyOrigineFileRete == PolicyOrigineFileRete.SPOSTA) 1 else 0
        return v to rete.versionePolicyOrigine
    }

    // Come [adottaPolicyOrigineRicevuta], col valore numerico (1 = sposta, altro = copia).
    fun adottaPolicyOrigineWire(idRete: String, valore: Int, versione: Int): Boolean {
        // Any value other than 1 becomes COPIA, so the wire form can never carry USA_BASE.
        val livello = if (valore == 1) PolicyOrigineFileRete.SPOSTA else PolicyOrigineFileRete.COPIA
        return adottaPolicyOrigineRicevuta(idRete, livello, versione)
    }

    // Cerca la rete annunciata per id (in mancanza, per nome) e ne adotta politica e versione.
    fun adottaPolicyOrigineAnnuncio(idRete: String?, nomeRete: String?, valore: Int, versione: Int): Boolean {
        if (versione <= 0) return false
        // As in reteMembroPerAnnuncio, the name is matched only when no id is announced: an
        // unknown id is another network, even with the same name. The name comparison is
        // case-sensitive.
        val rete = idRete?.takeIf { it.isNotEmpty() }?.let { elencoReti[it] }
            ?: nomeRete?.takeIf { it.isNotEmpty() && idRete.isNullOrEmpty() }?.let { nome -> elencoReti.values.firstOrNull { it.nome == nome } }
            ?: return false
        return adottaPolicyOrigineWire(rete.idRete, valore, versione)
    }

    // Modalità effettiva su questa rete: il valore condiviso se COPIA/SPOSTA, altrimenti la
    // base delle impostazioni.
    fun policyOrigineEffettiva(idRete: String?): Impostazioni.ModalitaCopiaSposta = when (
        idRete?.let { elencoReti[it] }?.policyOrigineFileRete
    ) {
        PolicyOrigineFileRete.COPIA -> Impostazioni.ModalitaCopiaSposta.COPIA
        PolicyOrigineFileRete.SPOSTA -> Impostazioni.ModalitaCopiaSposta.SPOSTA
        else -> Impostazioni.leggiModalitaCopiaSposta()
    }

    // Aggiorna la data di ultimo utilizzo.
    fun registraUtilizzo(idRete: String) {
        elencoReti[idRete]?.ultimoUtilizzo = System.currentTimeMillis()
        persisti()
    }

    // Rende attiva la rete, ne registra l'utilizzo e aggiorna la connettività.
    fun impostaReteAttiva(idRete: String) {
        // Unknown ids leave the active network and connectivity unchanged.
        if (!elencoReti.containsKey(idRete)) return // se non è una rete nota, ignoralo
        idReteAttiva = idRete
        // registraUtilizzo persists, which also saves the new active id. Connectivity is updated
        // only afterwards.
        registraUtilizzo(idRete)
        aggiornaConnettivitaPerReteAttiva()
    }

    // Passa a un'altra rete nota; `false` se l'id è vuoto, sconosciuto o già attivo.
    fun commutaSuReteMembro(idRete: String): Boolean {
        // The "already active" check avoids restarting DDNS, Bootstrap and UPnP for no change.
        if (idRete.isEmpty() || !elencoReti.containsKey(idRete) || idReteAttiva == idRete) return false
        impostaReteAttiva(idRete)
        return true
    }

    // Torna alla rete preferita, se impostata, nota e non già attiva.
    fun tornaAllaPreferita() {
        val id = idRetePredefinita ?: return
        if (id != idReteAttiva && elencoReti.containsKey(id)) impostaReteAttiva(id)
    }

    // Aggiorna la connettività al cambio di rete attiva: Ddns/Bootstrap restano attivi solo
    // se siamo proprietari della rete attiva (UPnP solo se attivato nelle impostazioni);
    // altrimenti vengono fermati.
    // Lo stesso vale per il ruolo server (catalogo e roster serviti ai membri).
    fun aggiornaConnettivitaPerReteAttiva() {
        val attiva = leggiReteAttiva()
        for (id in elencoReti.keys) {
            if (id != attiva?.idRete && RuoloServer.eRuoloServerAttivo(id)) RuoloServer.disattivaRuoloServer(id)
        }
        if (attiva != null && attiva.eProprietario) {
            RuoloServer.attivaRuoloServer(attiva.idRete)
            Ddns.avviaAggiornamentoPeriodico()
            Bootstrap.avviaRegistrazionePeriodica()
            if (Impostazioni.eUpnpAttivo()) {
                // The local address is passed as a function rather than a value, leaving it to
                // Upnp when to read it.
                Upnp.avviaMappingPeriodico(
                    GestoreApp.portaTrasferimento,
                    { Discovery.indirizzoIpLocale() },
                )
            } else {
                Upnp.fermaMappingPeriodico()
            }
        } else {
            attiva?.let { RuoloServer.disattivaRuoloServer(it.idRete) }
            Ddns.fermaAggiornamentoPeriodico()
            Bootstrap.fermaRegistrazionePeriodica()
            Upnp.fermaMappingPeriodico()
        }
    }

    // Aggiorna l'ID del proprietario noto della rete. Ignorato se il proprietario siamo noi.
    fun aggiornaProprietarioConosciuto(idRete: String, idDispositivoProprietario: String) {
        val rete = elencoReti[idRete] ?: return
        // Skips the write when the owner is unchanged.
        if (rete.eProprietario || rete.idProprietarioConosciuto == idDispositivoProprietario) return
        rete.idProprietarioConosciuto = idDispositivoProprietario
        persisti()
    }

    // Questo dispositivo diventa proprietario della rete.
    fun promuoviAProprietario(idRete: String) {
        val rete = elencoReti[idRete] ?: return
        rete.eProprietario = true
        rete.idProprietarioConosciuto = Identita.leggiIdDispositivo() // siamo noi
        persisti()
        // Connectivity changes only if this is the active network. Other networks take effect when
        // they are made active.
        if (idReteAttiva == idRete) aggiornaConnettivitaPerReteAttiva()
    }

    // Imposta questo dispositivo come proprietario (server) della rete e lo annuncia ai membri.
    fun impostaProprietario(idRete: String) {
        if (elencoReti[idRete]?.eProprietario != false) return
        promuoviAProprietario(idRete)
        Discovery.inviaAnnuncioPromozioneServer(idRete, Identita.leggiIdDispositivo(), Identita.leggiNomeDispositivo())
    }

    // Questo dispositivo cede la proprietà e diventa membro semplice, annotando il nuovo
    // proprietario.
    fun abbandonaProprieta(idRete: String, idNuovoProprietario: String) {
        val rete = elencoReti[idRete] ?: return
        rete.eProprietario = false
        rete.idProprietarioConosciuto = idNuovoProprietario
        persisti()
        if (idReteAttiva == idRete) aggiornaConnettivitaPerReteAttiva()
    }

    fun bloccaDispositivo(idRete: String, idDispositivo: String) {
        val rete = elencoReti[idRete] ?: return
        // A duplicate block changes neither the list nor the version.
        if (rete.dispositiviBloccati.contains(idDispositivo)) return
        rete.dispositiviBloccati.add(idDispositivo)
        rete.versioneBlocchi++
        persisti()
    }

    fun sbloccaDispositivo(idRete: String, idDispositivo: String) {
        val rete = elencoReti[idRete] ?: return
        // `remove` returns false when the device was not blocked, so the version is not raised and
        // nothing is saved.
        if (rete.dispositiviBloccati.remove(idDispositivo)) {
            rete.versioneBlocchi++
            persisti()
        }
    }

    // Vero se il dispositivo è bloccato nella rete indicata.
    fun eDispositivoBloccato(idRete: String, idDispositivo: String): Boolean =
        elencoReti[idRete]?.dispositiviBloccati?.contains(idDispositivo) == true

    // Sostituisce l'elenco dei dispositivi bloccati con quello ricevuto e la sua versione.
    fun impostaBlocchiRicevuti(idRete: String, elenco: List<String>, versione: Int) {
        val rete = elencoReti[idRete] ?: return
        // Replaces the list with a copy, with no comparison against the stored version, so the
        // version can also go down.
        rete.dispositiviBloccati = elenco.toMutableList()
        rete.versioneBlocchi = versione
        persisti()
    }

    fun leggiIdReteAttiva(): String? = idReteAttiva

    fun leggiReteAttiva(): Rete? = idReteAttiva?.let { elencoReti[it] }

    // Imposta la rete preferita, se nota. Una sola alla volta.
    fun impostaRetePredefinita(idRete: String) {
        if (!elencoReti.containsKey(idRete)) return
        idRetePredefinita = idRete
        persisti()
    }

    fun rimuoviRetePredefinita() {
        idRetePredefinita = null
        persisti()
    }

    fun leggiIdRetePredefinita(): String? = idRetePredefinita

    // Vero se la rete non ha una password di ingresso (null/vuota = libera).
    fun eIngressoLibero(idRete: String): Boolean =
        elencoReti[idRete]?.passwordIngresso.isNullOrEmpty()

    // Vero se la rete ha una password di trasferimento impostata.
    fun haPasswordTrasferimento(idRete: String): Boolean =
        !elencoReti[idRete]?.passwordTrasferimento.isNullOrEmpty()

    // Verifica la password di ingresso inserita con un confronto a tempo costante.
    // Se la rete non è nota o non ha password d'ingresso, accetta.
    fun verificaPasswordIngresso(idRete: String, passwordInserita: String): Boolean {
        val attesa = elencoReti[idRete]?.passwordIngresso ?: return true
        // Byte-for-byte UTF-8 comparison: no trimming or case folding. Different lengths give
        // false.
        return MessageDigest.isEqual(attesa.toByteArray(Charsets.UTF_8), passwordInserita.toByteArray(Charsets.UTF_8))
    }

    // Stesso, per la password di trasferimento.
    fun verificaPasswordTrasferimento(idRete: String, passwordInserita: String): Boolean {
        val attesa = elencoReti[idRete]?.passwordTrasferimento ?: return true
        return MessageDigest.isEqual(attesa.toByteArray(Charsets.UTF_8), passwordInserita.toByteArray(Charsets.UTF_8))
    }

    // La "chiave di pairing" di una rete nota: la password d'ingresso. Vuota = rete libera.
    fun chiavePairingRete(idRete: String): String {
        val r = elencoReti[idRete] ?: return ""
        // An unknown network and a network without a password both give an empty string.
        return r.passwordIngresso ?: ""
    }

    // Imposta (o azzera, passando vuoto/null) le due password di una rete nota.
    fun impostaPassword(idRete: String, passwordIngresso: String?, passwordTrasferimento: String?) {
        val rete = elencoReti[idRete] ?: return
        // A whitespace-only value clears the password. Other values are kept exactly, including
        // leading and trailing spaces.
        rete.passwordIngresso = passwordIngresso?.takeIf { it.isNotBlank() }
        rete.passwordTrasferimento = passwordTrasferimento?.takeIf { it.isNotBlank() }
        persisti()
    }

    // Rinomina una rete nota, disambiguando il nome rispetto alle altre reti.
    fun rinominaRete(idRete: String, nuovoNome: String): Rete? {
        val rete = elencoReti[idRete] ?: return null
        // The network's own current name is excluded, so renaming to the same name keeps it
        // unchanged.
        rete.nome = Identita.generaAliasDisambiguazione(
            nuovoNome.trim(), elencoReti.values.filter { it.idRete != idRete }.map { it.nome }.toSet(),
        )
        persisti()
        return rete
    }

    // Uscita "locale": rimuove la rete dall'elenco di questo dispositivo.
    fun uscitaRete(idRete: String) {
        elencoReti.remove(idRete)
        RuoloServer.disattivaRuoloServer(idRete)
        // Clears the active and preferred ids so neither points at the removed network.
        // Leaving the active network stops DDNS, Bootstrap and UPnP like any non-owned network.
        if (idReteAttiva == idRete) { idReteAttiva = null; aggiornaConnettivitaPerReteAttiva() }
        if (idRetePredefinita == idRete) idRetePredefinita = null
        persisti()
    }

    // Cancella la rete solo se siamo nel ruolo di proprietario; altrimenti ritorna `false`.
    fun cancellaRete(idRete: String, eRuoloServerProprietario: Boolean): Boolean {
        // Relies only on the caller's flag, not on `eProprietario`.
        if (!eRuoloServerProprietario) return false
        uscitaRete(idRete)
        return true
    }
}
