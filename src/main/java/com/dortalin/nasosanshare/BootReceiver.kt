package com.dortalin.nasosanshare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.dortalin.nasosanshare.impostazioni.Impostazioni

/**
 * Riceve il completamento del boot (BOOT_COMPLETED).
 *
 * Inizializza l'app e, se l'utente ha attivato "Avvio automatico al boot"
 * in Impostazioni, avvia subito il servizio di ricezione in foreground.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(contesto: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored, so initialization happens only at
        // boot.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        GestoreApp.inizializzaTutto(
            contesto.applicationContext,
            GestoreApp.leggiVersioneApp(contesto)
        )
        // Without the boot auto-start setting, the app is initialized but the receiving service
        // stays stopped.
        if (Impostazioni.eAvvioAutomaticoBoot()) {
            ContextCompat.startForegroundService(
                contesto,
                Intent(contesto, ServizioRicezione::class.java)
            )
        }
    }
}
