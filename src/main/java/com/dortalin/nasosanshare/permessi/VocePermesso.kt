package com.dortalin.nasosanshare.permessi

import android.content.Context

// definizione singolo permesso: logica verifica + eventuale azione di abilitazione
// verificafnz ritorna lo stato per il semaforo; azionefnz e' opzionale (null = nessuna azione)
data class VocePermesso(
    val id: String,
    val etichetta: String,
    val nota: String,
    val verificafnz: (Context) -> StatoPermesso,
    val azionefnz: ((Context) -> Unit)? = null,
)
