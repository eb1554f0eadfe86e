package com.dortalin.nasosanshare.permessi

// stati del semaforo permessi
enum class StatoPermesso {
    /**
     * Declaration order fixes ordinal and compareTo: VERDE lowest, ROSSO highest.
     */
    VERDE,
    GIALLO,
    ROSSO,
}
