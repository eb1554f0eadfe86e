package com.dortalin.nasosanshare.ruoloserver

import android.content.Context
import android.content.SharedPreferences
import com.dortalin.nasosanshare.ddns.Ddns
import com.dortalin.nasosanshare.identita.Identita
import com.dortalin.nasosanshare.instradamento.PercorsiNoti
import com.dortalin.nasosanshare.reti.Reti
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ruolo server per rete: tiene il catalogo dei dispositivi di ogni rete (con il
 * roster persistito), le reti "altrui" scoperte sulla LAN con i loro alias
 * visualizzati, i dispositivi fuori rete e i conflitti tra più server.
 */
object RuoloServer {

    /** Un dispositivo tenuto a catalogo in una rete, con indirizzi e ultimo uso. */
    data class DispositivoCatalogato(
        val idDispositivo: String,
        val nomeDispositivo: String,
        val indirizzi: MutableList<String> = CopyOnWriteArrayList<String>(),
        var ultimoUtilizzo: Long = 0L,
        var ultimoVisto: Long = System.currentTimeMillis(),
        // Versione di protocollo annunciata. Default 1 finché non sappiamo altro.
        var versioneProtocollo: Int = 1,
        // false = membro noto dal roster, non ancora visto sulla LAN.
        var presente: Boolean = true
    )

    /**
     * Una rete "altrui" scoperta sulla LAN.
     *
     * Mantenuta in una mappa chiavata sull'ID: ogni annuncio ricevuto rinfresca il
     * valore, e chi non dà più segni di vita viene rimosso alla lettura dell'elenco.
     */
    data class ReteScoperta(
        val idRete: String,
        val nome: String,
        // Alias disambiguato per questo utente, persistito localmente.
        val nomeVisualizzato: String,
        val richiedePasswordIngresso: Boolean,
        val indirizzoAnnunciante: String,
        // Indirizzi candidati: prima quello dell'annunciante, poi quelli propri,
        // senza duplicati.
        val indirizziCandidati: List<String> = listOf(indirizzoAnnunciante),
        val ultimoVisto: Long = System.currentTimeMillis()
    )

    private val ruoloAttivoPerRete = ConcurrentHashMap<String, Boolean>()
    private val catalogoPerRete =
        ConcurrentHashMap<String, MutableMap<String, DispositivoCatalogato>>()

    /**
     * Esiti dell'unicità-server per rete. Presente soltanto quando per questa
     * rete sono stati segnalati più server. Chiave = idRete;
     * valore = id di tutti i server coinvolti.
     */
    private val conflittoPerRete = ConcurrentHashMap<String, List<String>>()

    /** Reti "altrui" viste da "Cerca reti". Rinfrescate da [registraReteScoperta]. */
    private val retiScoperte = ConcurrentHashMap<String, ReteScoperta>()

    /** Nomi visualizzati persistiti per rete: restano anche dopo la rimozione temporanea. */
    private val nomiVisualizzatiPersistiti = ConcurrentHashMap<String, String>()
    private const val prefsnomenomivisualizzati = "retiscopertenomivisualizzatiprefs"
    private const val chiavenomivisualizzati = "nomivisualizzati"

    /** Reti dimenticate: i loro annunci in ingresso vengono scartati. */
    private val retiScoperteDimenticate: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Dispositivi FUORI RETE: dispositivi di reti sconosciute presentatisi in "cerca
     * reti". Effimeri: scadono quando non si fanno più sentire.
     */
    data class DispositivoFuoriRete(
        val id: String,
        val nome: String,
        val indirizzo: String,
        val nomeRete: String,
        // Alias disambiguato rispetto alle reti note.
        val nomeVisualizzatoRete: String,
        val ultimoVisto: Long
    )

    private val dispositiviFuoriRete = ConcurrentHashMap<String, DispositivoFuoriRete>()

    /** Millisecondi di silenzio oltre i quali una rete scoperta o un dispositivo fuori rete scade. */
    private const val millisecondiscadenzadispositivo = 25000L

    private var prefsnomivisualizzati: SharedPreferences? = null

    // Roster di membri appresi per rete (idRete -> id -> nome), senza indirizzi.
    // JSON array appiattito, come per i nomi visualizzati.
    private const val prefsnomeroster = "rostermembriprefs"
    private const val chiaveroster = "roster"
    private var prefsroster: SharedPreferences? = null

    fun inizializza(contesto: Context) {
        // Only the first call loads anything; later calls return at once. This one check also
        // guards the roster load below, since both are read in the same call.
        if (prefsnomivisualizzati != null) return
        val pref = contesto.applicationContext
            .getSharedPreferences(prefsnomenomivisualizzati, Context.MODE_PRIVATE)
        prefsnomivisualizzati = pref
        val salvato = pref.getString(chiavenomivisualizzati, null)
        if (!salvato.isNullOrBlank()) {
            // A saved string that is not valid JSON, or an entry missing either key, throws here
            // and stops the load.
            val arr = JSONArray(salvato)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                nomiVisualizzatiPersistiti[obj.getString("idRete")] = obj.getString("nomeVisualizzato")
            }
        }
        // Roster appreso: ripristina il catalogo senza indirizzi (presenza via discovery).
        val prefroster = contesto.applicationContext
            .getSharedPreferences(prefsnomeroster, Context.MODE_PRIVATE)
        prefsroster = prefroster
        val salvatoroster = prefroster.getString(chiaveroster, null)
        if (!salvatoroster.isNullOrBlank()) {
            val arr = JSONArray(salvatoroster)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val idRete = obj.optString("idRete"); val id = obj.optString("id")
                if (idRete.isEmpty() || id.isEmpty()) continue
                val mappa = catalogoPerRete.getOrPut(idRete) { ConcurrentHashMap() }
                // Existing entries are kept, so a device registered before this load keeps its
                // name and addresses.
                if (!mappa.containsKey(id)) {
                    // Restored members start with ultimoVisto 0 and presente false. They appear in
                    // elencoRoster but not in elencoDispositivi until discovery marks them
                    // present.
                    mappa[id] = DispositivoCatalogato(id, obj.optString("nome"), ultimoVisto = 0L, presente = false)
                }
            }
        }
    }

    // ENG: saves the roster (idRete, id, nome) of every network to the preferences.
    private fun persistiRoster() {
        val arr = JSONArray()
        for ((idrete, mappa) in catalogoPerRete)
            for (d in mappa.values)
                arr.put(JSONObject().put("idRete", idrete).put("id", d.idDispositivo).put("nome", d.nomeDispositivo))
        // Before inizializza, prefsroster is null and nothing is saved. apply() writes
        // asynchronously.
        prefsroster?.edit()?.putString(chiaveroster, arr.toString())?.apply()
    }

    private fun persistiNomiVisualizzati() {
        val arr = JSONArray()
        for ((idRete, nomeVisualizzato) in nomiVisualizzatiPersistiti) {
            arr.put(JSONObject().put("idRete", idRete).put("nomeVisualizzato", nomeVisualizzato))
        }
        prefsnomivisualizzati?.edit()?.putString(chiavenomivisualizzati, arr.toString())?.apply()
    }

    /**
     * Alias visualizzabile per [idRete], persistito perché non cambi tra
     * rimozioni temporanee, riavvii o riscoperte. Se il nome è già occupato,
     * si numera partendo dal 2, includendo sia le reti note
     * sia gli alias già assegnati, così non si replichino mai.
     */
    @Synchronized
    fun nomeVisualizzatoRete(idRete: String, nomeOriginale: String): String {
        // Once an alias is stored for an id it is returned as is and never recomputed, even if the
        // announced name later changes.
        nomiVisualizzatiPersistiti[idRete]?.let { return it }

        // Taken names are compared in lower case and include every alias already handed out for
        // any network, so an alias is never reused. For example, with "Casa" as a known network
        // and "Casa (2)" already given, a new "Casa" becomes "Casa (3)".
        val nomiOccupati = Reti.elencoOrdinato()
            .map { it.nome }
            .plus(nomiVisualizzatiPersistiti.values)
            .map { it.lowercase() }
            .toMutableSet()

        var nomeVisualizzato = nomeOriginale
        var suffisso = 2
        while (nomeVisualizzato.lowercase() in nomiOccupati) {
            nomeVisualizzato = "$nomeOriginale ($suffisso)"
            suffisso++
        }
        nomiVisualizzatiPersistiti[idRete] = nomeVisualizzato
        persistiNomiVisualizzati()
        return nomeVisualizzato
    }

    /**
     * Rinomina locale a tutti gli effetti: tocca anche l'entry di scoperta
     * non ancora entrata in elenco locale.
     */
    fun rinominaLocalmenteReteScoperta(idRete: String, nuovoNomeVisualizzato: String) {
        // The new alias is stored without checking it against other aliases.
        nomiVisualizzatiPersistiti[idRete] = nuovoNomeVisualizzato
        persistiNomiVisualizzati()
        // If the network is not currently discovered, only the stored alias changes.
        val scoperta = retiScoperte[idRete] ?: return
        retiScoperte[idRete] = scoperta.copy(nomeVisualizzato = nuovoNomeVisualizzato)
    }

    /**
     * Registra/rinfresca una rete annunciata sulla LAN, a ogni annuncio ricevuto.
     */
    fun registraReteScoperta(
        idRete: String,
        nome: String,
        richiedePasswordIngresso: Boolean,
        indirizzoAnnunciante: String,
        indirizziPropri: List<String> = emptyList()
    ) {
        // Se l'utente ha dimenticato questa rete, scartiamo l'annuncio in ingresso.
        if (idRete in retiScoperteDimenticate) return
        // distinct() keeps the first occurrence, so the announcer stays first. For example,
        // announcer "a" with own addresses ["b", "a"] gives ["a", "b"].
        val candidati = (listOf(indirizzoAnnunciante) + indirizziPropri).distinct()
        // This runs on every announcement, but after the first one it only reads the stored alias.
        val nomeVisualizzato = nomeVisualizzatoRete(idRete, nome)
        retiScoperte[idRete] = ReteScoperta(
            idRete = idRete,
            nome = nome,
            nomeVisualizzato = nomeVisualizzato,
            richiedePasswordIngresso = richiedePasswordIngresso,
            indirizzoAnnunciante = indirizzoAnnunciante,
            indirizziCandidati = candidati
        )
    }

    /**
     * Dimentica una rete scoperta: la toglie dall'elenco e la aggiunge alla lista
     * dei "dimenticati" così i successivi annunci vengono ignorati.
     */
    fun dimenticaReteScoperta(idRete: String) {
        // Adding before removing means announcements checked from now on are dropped. The
        // forgotten set is held only in memory and is never written to preferences.
        retiScoperteDimenticate.add(idRete)
        retiScoperte.remove(idRete)
    }

    /** Snapshot delle reti "altrui" attualmente scoperte e non scadute. */
    fun retiScoperteElenco(): List<ReteScoperta> {
        val adesso = System.currentTimeMillis()
        // Expiry happens only when the list is read. An entry silent for exactly 25000 ms is kept,
        // and one silent for 25001 ms is removed.
        retiScoperte.entries.removeAll { (adesso - it.value.ultimoVisto) > millisecondiscadenzadispositivo }
        return retiScoperte.values.toList()
    }

    fun rimuoviReteScoperta(idRete: String) {
        retiScoperte.remove(idRete)
    }

    /** Attiva il ruolo server per una rete. */
    fun attivaRuoloServer(idRete: String) {
        ruoloAttivoPerRete[idRete] = true
        // putIfAbsent keeps a catalog that already exists, such as one restored from the roster.
        catalogoPerRete.putIfAbsent(idRete, ConcurrentHashMap())
        // Basta UN server attivo perché il dominio si aggiorni.
        Ddns.avviaAggiornamentoPeriodico()
    }

    /**
     * Disattiva il ruolo server per una rete. Quando non resta nessun server abilitato,
     * l'aggiornamento periodico del DDNS si ferma.
     */
    fun disattivaRuoloServer(idRete: String) {
        ruoloAttivoPerRete[idRete] = false
        // Disabled networks stay in the map as false, so only a true value keeps the DDNS refresh
        // running.
        if (!ruoloAttivoPerRete.values.any { it }) {
            Ddns.fermaAggiornamentoPeriodico()
        }
    }

    /**
     * An unknown network gives null, which counts as inactive.
     */
    fun eRuoloServerAttivo(idRete: String): Boolean = ruoloAttivoPerRete[idRete] == true

    /**
     * Registra (o restituisce) il dispositivo nel catalogo della rete. Se l'id è
     * già noto, aggiorna ultimo visto, presenza, versione e (opzionalmente) l'indirizzo.
     * Altrimenti registra con un nome disambiguato rispetto a quelli già usati.
     * Idempotente per id: due dispositivi con lo stesso nome proposto prendono nomi distinti.
     */
    @Synchronized
    fun registraDispositivo(
        idRete: String,
        idDispositivo: String,
        nomeProposto: String,
        indirizzo: String? = null,
        versioneProtocollo: Int? = null
    ): String {
        // This contact is recorded on every call, including those made by fondiCatalogoRemoto.
        PercorsiNoti.registraContattoRiuscito(idDispositivo)
        val mappa = catalogoPerRete.getOrPut(idRete) { ConcurrentHashMap() }
        val gia = mappa[idDispositivo]
        if (gia != null) {
            if (indirizzo != null && indirizzo !in gia.indirizzi) gia.indirizzi.add(indirizzo)
            gia.ultimoVisto = System.currentTimeMillis()
            gia.presente = true
            if (versioneProtocollo != null) {
                // Taking the maximum means the stored version never goes down.
                gia.versioneProtocollo = maxOf(gia.versioneProtocollo, versioneProtocollo)
            }
            // A known id keeps its assigned name and nomeProposto is ignored. The roster is not
            // rewritten because id and name are unchanged.
            return gia.nomeDispositivo
        }
        // Roster members that are not present still count as taken names.
        val nomiUsati = mappa.values.map { it.nomeDispositivo }.toSet()
        val nomeAssegnato = Identita.generaAliasDisambiguazione(nomeProposto, nomiUsati)
        val indirizzi = if (indirizzo != null) CopyOnWriteArrayList(listOf(indirizzo)) else CopyOnWriteArrayList<String>()
        mappa[idDispositivo] = DispositivoCatalogato(idDispositivo, nomeAssegnato, indirizzi,
            versioneProtocollo = versioneProtocollo ?: 1)
        // The roster is saved only when a new id is added.
        persistiRoster()
        return nomeAssegnato
    }

    /**
     * Aggiorna la versione di protocollo di un dispositivo che si è fatto vivo.
     * Aggiorna ovunque sia noto, mantenendo il massimo.
     */
    fun aggiornaVersioneProtocollo(idDispositivo: String, versione: Int) {
        // Zero or negative versions are ignored, and ids not already catalogued are never added.
        if (idDispositivo.isEmpty() || versione <= 0) return
        for (mappa in catalogoPerRete.values) {
            mappa[idDispositivo]?.let { it.versioneProtocollo = maxOf(it.versioneProtocollo, versione) }
        }
    }

    /** Rimuove un dispositivo dal catalogo di una singola rete. */
    fun rimuoviDispositivo(idRete: String, idDispositivo: String) {
        // The roster is saved only if an entry was actually removed.
        if (catalogoPerRete[idRete]?.remove(idDispositivo) != null) persistiRoster()
    }

    fun elencoDispositivi(idRete: String): List<DispositivoCatalogato> =
        catalogoPerRete[idRete]?.values?.filter { it.presente }?.toList() ?: emptyList()

    fun elencoRoster(idRete: String): List<DispositivoCatalogato> =
        catalogoPerRete[idRete]?.values?.toList() ?: emptyList()

    // ENG: networks where this id is on the roster.
    fun retiDelDispositivo(idDispositivo: String): List<String> {
        if (idDispositivo.isEmpty()) return emptyList()
        // This includes networks where the device is only a roster member and has not been seen.
        return catalogoPerRete.filterValues { it.containsKey(idDispositivo) }.keys.toList()
    }

    /**
     * Returns 0 for an unknown id and for roster members never seen since restore.
     */
    fun ultimoVistoDispositivo(idRete: String, id: String): Long =
        catalogoPerRete[idRete]?.get(id)?.ultimoVisto ?: 0L

    fun impostaPresente(idRete: String, id: String, presente: Boolean) {
        // Presence is kept in memory only and is not part of the saved roster.
        catalogoPerRete[idRete]?.get(id)?.presente = presente
    }

    /**
     * Aggiunge membri (id→nome) al roster appreso della rete. Idempotente: salta
     * l'id nostro e quelli già noti. Non rimuove mai nessuno.
     */
    fun aggiungiMembriRoster(idRete: String, membri: List<Pair<String, String>>) {
        if (idRete.isEmpty()) return
        val mappa = catalogoPerRete.getOrPut(idRete) { ConcurrentHashMap() }
        var aggiunto = false
        for ((id, nome) in membri) {
            // Our own id is skipped. Names for ids already present are not updated.
            if (id.isEmpty() || id == Identita.leggiIdDispositivo()) continue
            if (!mappa.containsKey(id)) {
                mappa[id] = DispositivoCatalogato(id, nome, ultimoVisto = 0L, presente = false)
                aggiunto = true
            }
        }
        if (aggiunto) persistiRoster()
    }

    /** Segna che abbiamo parlato con un dispositivo (sale in cima alla rosa). */
    fun registraUtilizzoDispositivo(idRete: String, idDispositivo: String) {
        // This does nothing if the device is not in that network's catalog.
        catalogoPerRete[idRete]?.get(idDispositivo)?.ultimoUtilizzo = System.currentTimeMillis()
    }

    /** Rosa espansa: prima quelli usati (i più recenti in alto), poi il resto in ordine id. */
    fun elencoDispositiviOrdinato(idRete: String): List<DispositivoCatalogato> =
        elencoDispositivi(idRete).sortedWith(
            compareByDescending<DispositivoCatalogato> { it.ultimoUtilizzo > 0L }
                .thenByDescending { it.ultimoUtilizzo }
                .thenBy { it.idDispositivo }
        )

    // ENG: registers/refreshes a device sighted from out of network.
    // ENG: the network name is disambiguated against the known ones so two
    // ENG: different networks homonyms don't fuse into a single line.
    fun registraDispositivoFuoriRete(
        idDispositivo: String,
        nomeDispositivo: String,
        indirizzo: String,
        idReteAnnunciata: String,
        nomeReteAnnunciata: String
    ) {
        // An empty network id stores no alias and shows the raw announced name.
        val nomeVisualizzatoRete = if (idReteAnnunciata.isNotEmpty())
            nomeVisualizzatoRete(idReteAnnunciata, nomeReteAnnunciata)
        else nomeReteAnnunciata
        // Entries are keyed by device id, so the latest sighting replaces the earlier one.
        dispositiviFuoriRete[idDispositivo] = DispositivoFuoriRete(
            idDispositivo, nomeDispositivo, indirizzo,
            nomeRete = nomeReteAnnunciata,
            nomeVisualizzatoRete = nomeVisualizzatoRete,
            ultimoVisto = System.currentTimeMillis()
        )
    }

    /** Snapshot dei dispositivi fuori rete sentiti di recente (scade insieme al resto). */
    fun dispositiviFuoriReteElenco(): List<DispositivoFuoriRete> {
        val adesso = System.currentTimeMillis()
        dispositiviFuoriRete.entries
            .removeAll { (adesso - it.value.ultimoVisto) > millisecondiscadenzadispositivo }
        return dispositiviFuoriRete.values.toList()
    }

    /**
     * Annota un conflitto di unicità-server: per la rete, due o più server. Idempotente:
     * ogni chiamata sostituisce la lista precedente.
     */
    fun segnalaConflittoServer(idRete: String, serverRaggiungibili: List<String>) {
        // The list is stored as given. An empty list reads back the same as no conflict.
        conflittoPerRete[idRete] = serverRaggiungibili
    }

    /** Server in conflitto per la rete, o vuoto se non c'è conflitto rilevato. */
    fun leggiConflittoServer(idRete: String): List<String> =
        conflittoPerRete[idRete] ?: emptyList()

    /** Chiude la finestra di conflitto per la rete. */
    fun risolviConflittoServer(idRete: String) {
        conflittoPerRete.remove(idRete)
    }

    /**
     * Fonde il catalogo di un server remoto in quello locale della rete. Idempotente
     * (registraDispositivo dedup per id) e tollerante a indirizzi duplicati.
     */
    fun fondiCatalogoRemoto(idRete: String, catalogoRemoto: List<DispositivoCatalogato>) {
        for (d in catalogoRemoto) {
            // The remote name is only a proposal: a new id may get a local disambiguated name. The
            // remote version and ultimoUtilizzo are not merged. Presence and ultimoVisto keep
            // their local values: a device never seen here stays a roster member, not present.
            val prima = catalogoPerRete[idRete]?.get(d.idDispositivo)
            val eraPresente = prima?.presente ?: false
            val eraVisto = prima?.ultimoVisto ?: 0L
            registraDispositivo(idRete, d.idDispositivo, d.nomeDispositivo)
            val mappa = catalogoPerRete[idRete] ?: continue
            mappa[d.idDispositivo]?.let { locale ->
                locale.presente = eraPresente
                locale.ultimoVisto = eraVisto
                d.indirizzi.forEach { indirizzo ->
                    if (indirizzo !in locale.indirizzi) locale.indirizzi.add(indirizzo)
                }
            }
        }
    }
}
