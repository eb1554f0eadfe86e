/*
 * Three main tabs, in declaration order, each carrying its label text.
 */
package com.dortalin.nasosanshare.interfaccia

internal enum class SchedaPrincipale(val etichetta: String) {
    TRASFERISCI("Trasferisci"),
    RETI("Reti"),
    IMPOSTAZIONI("Impostazioni")
}
