/*
 * Click handler for the Rinnova button: calling it resends the invitation to the entry's IP
 * address for the active network, then records the renewal under that device's id.
 */
package com.dortalin.nasosanshare.interfaccia

import com.dortalin.nasosanshare.StatoInvito
import com.dortalin.nasosanshare.discovery.Discovery
import com.dortalin.nasosanshare.discovery.rinnovaInvito

/** Rinvia l'invito a voce e lo segna come rinnovato. */
internal class RinnovaInvito(
    private val voce: StatoInvito.VoceInvitoInviato,
    private val idReteAttiva: String
) : () -> Unit {
    override fun invoke() {
        Discovery.rinnovaInvito(voce.indirizzoIp, idReteAttiva)
        StatoInvito.segnaRinnovato(voce.idDispositivo)
    }
}
