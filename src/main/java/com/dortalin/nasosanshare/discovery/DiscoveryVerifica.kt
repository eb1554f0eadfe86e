package com.dortalin.nasosanshare.discovery

import android.content.Context
import android.net.ConnectivityManager
import com.dortalin.nasosanshare.instradamento.PercorsiNoti
import com.dortalin.nasosanshare.logdiagnostico.LogDiagnostico
import com.dortalin.nasosanshare.ruoloserver.RuoloServer
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

private const val verificaTentativi = 3
private const val verificaIntervalloNormaleMillis = 700L
private const val verificaIntervalloLentoMillis = 1400L
private const val verificaRecenteMillis = 3_000L
private const val verificaControlloMillis = 100L
private const val pingTimeoutMillis = 700L
// Soglie del ping oltre le quali la linea si considera lenta: più larga verso internet, più stretta
// verso il router.
private const val pingBersaglioInternet = "1.1.1.1"
private const val pingSogliaInternetMillis = 150.0
private const val pingSogliaRouterMillis = 50.0

// Una verifica per dispositivo alla volta: le richieste successive si accodano a quella in corso.
private val verificheInCorso = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()

// Per un po' di tempo dopo una conferma, una nuova verifica risponde subito con esito positivo.
private val ultimaConfermaVerifica = mutableMapOf<String, Long>()

private val lucchettoVerifiche = Any()

// Verifica se il dispositivo risponde adesso, annunciandosi direttamente ai suoi indirizzi correnti.
fun Discovery.verificaDispositivo(idDispositivo: String, alCompletamento: ((Boolean) -> Unit)? = null) {
    if (idDispositivo.isBlank()) {
        alCompletamento?.invoke(false)
        return
    }
    val inCorso: Boolean
    val recentementeRiuscita: Boolean
    synchronized(lucchettoVerifiche) {
        inCorso = verificheInCorso.containsKey(idDispositivo)
        if (inCorso) {
            // A caller without a callback joins the running check silently, and no second check
            // starts.
            alCompletamento?.let { verificheInCorso[idDispositivo]?.add(it) }
            return
        }
        // With no stored confirmation the difference is huge, so the check fails. A confirmation
        // counts as recent for 3000 ms after it is stored.
        recentementeRiuscita = (System.currentTimeMillis() - (ultimaConfermaVerifica[idDispositivo] ?: 0L)) <
                verificaRecenteMillis
        if (!recentementeRiuscita) {
            // The entry is registered inside the lock before the thread starts, so concurrent
            // calls for the same device queue here instead of starting their own check.
            verificheInCorso[idDispositivo] = if (alCompletamento != null) mutableListOf(alCompletamento) else mutableListOf()
        }
    }
    if (recentementeRiuscita) {
        alCompletamento?.invoke(true)
        return
    }
    Thread { eseguiVerifica(idDispositivo) }.apply { isDaemon = true }.start()
}

private fun Discovery.eseguiVerifica(idDispositivo: String) {
    var intervallo = verificaIntervalloNormaleMillis
    var lineaCommento = "misura non conclusa"
    val indirizzi = mutableListOf<String>()
    var confermato = false
    var tentativi = 0
    var durata = 0L
    try {
        // La risposta si riconosce da un "ultimo visto" più recente di quello iniziale.
        val retiDispositivo = RuoloServer.retiDelDispositivo(idDispositivo)
        fun ultimoVisto(): Long = retiDispositivo.maxOfOrNull {
            RuoloServer.ultimoVistoDispositivo(it, idDispositivo)
        } ?: 0L
        val vistoPrima = ultimoVisto()
        val inizio = System.currentTimeMillis()
        // La misura della linea parte subito in parallelo: il suo esito decide se allungare
        // l'intervallo tra i tentativi.
        val lineaEsito = AtomicReference<Pair<Boolean, String>?>(null)
        val misurazione = Thread { lineaEsito.set(misuraLinea(idDispositivo)) }
        misurazione.isDaemon = true
        misurazione.start()
        var lineaLentaRiletta = false
        var tentativo = 0
        while (tentativo < verificaTentativi && !confermato) {
            // Annuncio diretto a ogni indirizzo corrente del dispositivo.
            for (percorso in PercorsiNoti.percorsiCorrenti(idDispositivo)) {
                val indirizzo = percorso.indirizzo.substringBeforeLast(":")
                inviaAnnuncioUnicast(indirizzo, true)
                if (indirizzo !in indirizzi) indirizzi.add(indirizzo)
            }
            // Quando la conferma arriva non si aspetta lo scadere dell'intervallo.
            while (true) {
                if (ultimoVisto() > vistoPrima) {
                    // The attempt number is stored 1-based for the log.
                    tentativi = tentativo + 1
                    confermato = true
                    break
                }
                val trascorso = System.currentTimeMillis() - inizio
                val esitoLinea = lineaEsito.get()
                // Dal ping in poi l'intervallo si allunga per tutta la verifica, non solo per il
                // tentativo in cui si è saputo.
                if (!lineaLentaRiletta &&
                    (esitoLinea != null || trascorso >= verificaIntervalloNormaleMillis + pingTimeoutMillis)
                ) {
                    val lenta = esitoLinea?.first ?: true
                    if (esitoLinea != null) lineaCommento = esitoLinea.second
                    if (lenta) intervallo = verificaIntervalloLentoMillis
                    lineaLentaRiletta = true
                }
                // Deadlines count from the start, not from each attempt. Attempt k ends at
                // (k+1)*intervallo: 700, 1400, 2100 ms normally, or 1400, 2800, 4200 ms when slow.
                // The loop never breaks before the line result is read, so the first attempt can
                // last up to 1400 ms.
                if (lineaLentaRiletta && trascorso >= (tentativo + 1) * intervallo) break
                Thread.sleep(verificaControlloMillis)
            }
            tentativo++
        }
        durata = System.currentTimeMillis() - inizio
        if (!confermato) {
            // Nessuna risposta: il dispositivo si segna assente in tutte le sue reti.
            try {
                for (retePercorso in retiDispositivo) {
                    RuoloServer.impostaPresente(retePercorso, idDispositivo, false)
                }
            } catch (e: Exception) {}
        }
    } catch (e: Exception) {}
    // Any exception above is swallowed, so the log and the conclusion always run and queued
    // callers are always released.
    LogDiagnostico.registraEvento(
        "Discovery", "verifica ci sei",
        if (confermato) LogDiagnostico.Esito.OK else LogDiagnostico.Esito.WARN,
        "device $idDispositivo, indirizzi [${indirizzi.joinToString(", ")}], " +
            (if (confermato) "risposta al tentativo $tentativi" else "nessuna risposta") +
            " in $durata ms, intervallo $intervallo ms, " +
            "linea: $lineaCommento"
    )
    concludiVerifica(idDispositivo, confermato)
}

private fun concludiVerifica(idDispositivo: String, esito: Boolean) {
    // Callbacks are copied under the lock and invoked after it is released. An exception in one
    // callback does not stop the others.
    val callback = synchronized(lucchettoVerifiche) {
        val lista = verificheInCorso.remove(idDispositivo)
        if (esito) {
            ultimaConfermaVerifica[idDispositivo] = System.currentTimeMillis()
        } else {
            // After a failure the next request performs a real check instead of answering true.
            ultimaConfermaVerifica.remove(idDispositivo)
        }
        lista?.toList() ?: emptyList()
    }
    callback.forEach { richiedente ->
        try { richiedente.invoke(esito) } catch (e: Exception) {}
    }
}

// Col dispositivo raggiungibile in rete locale si misura il router, con soglia più stretta;
// altrimenti resta il bersaglio internet, con la sua soglia più permissiva.
private fun Discovery.misuraLinea(idDispositivo: String): Pair<Boolean, String> {
    var bersaglio = pingBersaglioInternet
    var soglia = pingSogliaInternetMillis
    var etichetta = "internet"
    return try {
        val percorso = PercorsiNoti.percorsoMigliore(idDispositivo)
        val contesto = contestoDiscovery
        // The router is measured only for the priority-0 path. Otherwise the internet target and
        // its 150 ms threshold stay.
        if (percorso != null && percorso.priorita == 0 && contesto != null) {
            val indirizzoDispositivo = percorso.indirizzo.substringBeforeLast(":")
            val router = gatewayPerIndirizzo(contesto, indirizzoDispositivo)
            if (router.isNotEmpty()) {
                bersaglio = router
                soglia = pingSogliaRouterMillis
                etichetta = "router"
            }
        }
        val proc = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", bersaglio)
            .redirectErrorStream(true)
            .start()
        // The wait is shorter than ping's own 1-second limit. A timeout counts as a slow line.
        if (!proc.waitFor(pingTimeoutMillis, TimeUnit.MILLISECONDS)) {
            proc.destroy()
            return true to "ping $etichetta $bersaglio senza risposta"
        }
        val testo = proc.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // This matches "time=23.4" or "time<1". For example, 23.4 ms to the router is under 50 and
        // counts as normal.
        val millis = Regex("time[=<]([0-9.]+)").find(testo)?.groupValues?.get(1)?.toDoubleOrNull()
        if (millis != null) {
            (millis > soglia) to "ping $etichetta $bersaglio $millis ms (${if (millis > soglia) "lenta" else "normale"})"
        } else {
            true to "ping $etichetta $bersaglio senza risposta"
        }
    } catch (e: Exception) {
        true to "ping $etichetta $bersaglio non riuscito"
    }
}

// Il router è il gateway della rotta predefinita nella rete del telefono che ha lo stesso prefisso
// /24 dell'indirizzo dato.
private fun gatewayPerIndirizzo(contesto: Context, ip: String): String {
    val parti = ip.split(".")
    if (parti.size != 4) return ""
    val prefisso = "${parti[0]}.${parti[1]}.${parti[2]}."
    return try {
        val connectivita = contesto.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (rete in connectivita.allNetworks) {
            val link = connectivita.getLinkProperties(rete) ?: continue
            val appartiene = link.linkAddresses.any {
                (it.address as? Inet4Address)?.hostAddress?.startsWith(prefisso) == true
            }
            if (!appartiene) continue
            val router = link.routes
                .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
                ?.gateway?.hostAddress
            if (!router.isNullOrEmpty() && router != "0.0.0.0") return router
        }
        ""
    } catch (e: Exception) { "" }
}
