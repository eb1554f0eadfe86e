package com.dortalin.nasosanshare

/**
 * Una STRADA = un percorso di rete che il telefono può usare.
 * Identificata dal PREFISSO /24 della sua rete (es. 192.168.1).
 */
data class Strada(
    val prefisso: String,          // es. "192.168.1" (prefisso della rete)
    val indirizzoLocale: String,   // es. "192.168.1.23" (il nostro IP su quella strada)
    val tipo: TipoStrada,          // WIFI / CAVO / VPN / INTERNET
    val nomeAdattatore: String     // es. "wlan0", "rndis0", "tun0" — da quale scheda sbuca
)
