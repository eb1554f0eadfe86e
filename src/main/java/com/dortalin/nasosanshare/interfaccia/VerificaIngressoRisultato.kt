package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.MutableState
import com.dortalin.nasosanshare.GestoreIngressoRete
import com.dortalin.nasosanshare.ruoloserver.RuoloServer

/** Verifica l'ingresso verso la rete scoperta su tutti gli indirizzi candidati. */
suspend fun verificaIngressoRisultato(
        rete: RuoloServer.ReteScoperta,
        password: MutableState<String>
): GestoreIngressoRete.RisultatoVerifica {
    // The password is read once at call time, so later edits to the state do not affect this
    // check.
    return GestoreIngressoRete.verificaIngressoMulti(
            rete.idRete,
            rete.indirizziCandidati,
            password.value
    )
}
