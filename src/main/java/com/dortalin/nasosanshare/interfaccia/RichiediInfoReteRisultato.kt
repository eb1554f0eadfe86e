package com.dortalin.nasosanshare.interfaccia

import com.dortalin.nasosanshare.GestoreIngressoRete

/** Richiede le informazioni di rete interrogando tutti i candidati. */
suspend fun richiediInfoReteRisultato(candidati: List<String>): GestoreIngressoRete.RisultatoInfoRete {
    // Candidate order and empty-list handling are left to richiediInfoReteMulti.
    return GestoreIngressoRete.richiediInfoReteMulti(candidati)
}
