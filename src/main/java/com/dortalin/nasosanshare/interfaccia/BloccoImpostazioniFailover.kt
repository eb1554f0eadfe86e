/*
 * Shows a collapsible failover settings group with a switch for server candidacy and a dropdown
 * for its priority; both read their current values from Impostazioni and write changes back there.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.Composable
import com.dortalin.nasosanshare.impostazioni.Impostazioni

@Composable
fun GruppoImpostazioniFailover(
    gruppoAperto: String?,
    onToggle: () -> Unit,
    ricarica: () -> Unit
) {
    // The group is expanded only when gruppoAperto equals "failover", so a null or other value
    // keeps it closed.
    GruppoCollassabile("failover", "Failover automatico server", gruppoAperto == "failover", onToggle) {
        // Each change is stored first, then ricarica is called.
        RigaSwitch("Candidati come server di riserva", Impostazioni.eCandidaturaServer(), {
            Impostazioni.impostaCandidaturaServer(it); ricarica()
        })
        // Offers every PrioritaCandidaturaServer entry, each labelled by its etichetta.
        RigaDropdown("Priorita' candidatura",
            Impostazioni.PrioritaCandidaturaServer.entries,
            Impostazioni.leggiPrioritaCandidaturaServer(), { it.etichetta },
            { Impostazioni.impostaPrioritaCandidaturaServer(it); ricarica() })
    }
}
