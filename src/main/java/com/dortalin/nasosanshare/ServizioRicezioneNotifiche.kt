package com.dortalin.nasosanshare

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Canali e notifiche del servizio di ricezione: servizio attivo, esito della
 * ricezione, file in arrivo da confermare, aggiornamento richiesto.
 */
object ServizioRicezioneNotifiche {

    fun creaCanaliNotifica(contesto: Context, canaleServizio: String, canaleAvviso: String) {
        val gestore = contesto.getSystemService(NotificationManager::class.java) ?: return
        gestore.createNotificationChannel(
            NotificationChannel(canaleServizio, "Servizio di ricezione", NotificationManager.IMPORTANCE_LOW)
        )
        gestore.createNotificationChannel(
            NotificationChannel(canaleAvviso, "Avvisi di ricezione", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    // Un tocco sulla notifica apre l'app.
    private fun aperturaApp(contesto: Context): PendingIntent = PendingIntent.getActivity(
        contesto, 0,
        Intent(contesto, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun base(contesto: Context, canale: String, titolo: String, testo: String) =
        NotificationCompat.Builder(contesto, canale)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titolo)
            .setContentText(testo)
            .setContentIntent(aperturaApp(contesto))

    fun notificaServizioAttivo(contesto: Context, canale: String): Notification =
        base(contesto, canale, contesto.getString(R.string.nomeapp), "In attesa di file in arrivo")
            .setOngoing(true)
            .build()

    /** Esito della ricezione; con [minutiDurata] > 0 la notifica sparisce dopo quei minuti. */
    fun notificaEsitoRicezione(
        contesto: Context, canale: String, nomeMittente: String,
        riusciti: Int, falliti: Int, minutiDurata: Int
    ): Notification {
        val testo = if (falliti == 0) "$riusciti file ricevuti da $nomeMittente"
            else "$riusciti file ricevuti, $falliti falliti da $nomeMittente"
        val costruttore = base(contesto, canale, "Ricezione completata", testo).setAutoCancel(true)
        if (minutiDurata > 0) costruttore.setTimeoutAfter(minutiDurata * 60_000L)
        return costruttore.build()
    }

    fun notificaFileInArrivo(contesto: Context, canale: String, nomeMittente: String): Notification =
        base(contesto, canale, "File in arrivo", "$nomeMittente ti sta inviando dei file: apri l'app per accettarli")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

    fun notificaAggiornamentoRichiesto(contesto: Context, canale: String, nomeMittente: String): Notification =
        base(contesto, canale, "Aggiornamento richiesto", "$nomeMittente usa una versione piu' recente: aggiorna l'app per ricevere i suoi file")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
}
