package com.dortalin.nasosanshare.permessi

import android.content.Context

// definizione singolo permesso: logica verifica + eventuale azione di abilitazione
// verifica ritorna lo stato per il semaforo; azione e' opzionale (null = nessuna azione)
data class VocePermesso(
    val id: String,
    val etichetta: String,
    val nota: String,
    val verifica: (Context) -> StatoPermesso,
    val azione: ((Context) -> Unit)? = null,
)
