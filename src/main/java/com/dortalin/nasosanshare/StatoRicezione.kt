/*
 * Holds at most one incoming transfer session awaiting the user's decision, together with its
 * sender name and network id. All three are Compose state, so the UI recomposes when they change.
 * pubblicaAttesa sets the three together and concludi clears them. Both are synchronized, so
 * readers never see a half-updated set.
 */
package com.dortalin.nasosanshare

import androidx.compose.runtime.mutableStateOf
import com.dortalin.nasosanshare.trasferimento.Trasferimento

/**
 * Memoria condivisa della sessione di trasferimento in attesa di decisione utente.
 */
object StatoRicezione {

    private val sessioneInAttesaStato = mutableStateOf<Trasferimento.SessioneTrasferimento?>(null)
    var sessioneInAttesa: Trasferimento.SessioneTrasferimento?
        get() = sessioneInAttesaStato.value
        private set(valore) { sessioneInAttesaStato.value = valore }

    private val nomeMittenteInAttesaStato = mutableStateOf("")
    var nomeMittenteInAttesa: String
        get() = nomeMittenteInAttesaStato.value
        private set(valore) { nomeMittenteInAttesaStato.value = valore }

    /**
     * Identificatore della rete tramite cui è arrivata la sessione in attesa.
     */
    private val idReteInAttesaStato = mutableStateOf("")
    var idReteInAttesa: String
        get() = idReteInAttesaStato.value
        private set(valore) { idReteInAttesaStato.value = valore }

    @Synchronized
    fun pubblicaAttesa(
        sessione: Trasferimento.SessioneTrasferimento,
        nomeMittente: String,
        idRete: String
    ) {
        // While a session is pending, a newer one is dropped rather than queued; concludi must run
        // first.
        if (sessioneInAttesa != null) return
        sessioneInAttesa = sessione
        nomeMittenteInAttesa = nomeMittente
        idReteInAttesa = idRete
    }

    @Synchronized
    fun concludi() {
        // The name and network id are reset to empty strings, not null, matching their non-null
        // types.
        sessioneInAttesa = null
        nomeMittenteInAttesa = ""
        idReteInAttesa = ""
    }
}
