package com.dortalin.nasosanshare

/**
 * Il TIPO di strada di rete.
 */
enum class TipoStrada { WIFI, CAVO, VPN, INTERNET }
