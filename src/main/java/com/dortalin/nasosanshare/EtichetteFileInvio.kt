package com.dortalin.nasosanshare

import java.io.File

/**
 * Etichette leggibili per i file da inviare: si parte dal solo nome del file
 * e, finche' due etichette coincidono (senza distinguere maiuscole e
 * minuscole), si aggiunge alle etichette in conflitto un segmento genitore
 * alla volta.
 */
internal object EtichetteFileInvio {
    /**
     * @param percorsi percorsi relativi dei file, non vuoto.
     * @return etichetta per ciascun percorso, nello stesso ordine.
     */
    internal fun calcolaEtichette(percorsi: List<String>): List<String> {
        // Backslashes count as separators and empty segments are dropped, so "a//b\c.txt" gives
        // [a, b, c.txt].
        val segmenti = percorsi.map { percorso ->
            percorso.replace('\\', '/').split('/').filter(String::isNotEmpty)
        }
        // Si parte sempre dal solo nome: nel caso piu' comune e' gia' univoco.
        val etichette = segmenti.map { if (it.isNotEmpty()) it.last() else "" }.toMutableList()
        // This bounds the rounds by the deepest path. maxOf throws on an empty list, hence the
        // non-empty precondition.
        val maxGenitori = segmenti.maxOf { (it.size - 1).coerceAtLeast(0) }
        for (genitori in 1..maxGenitori) {
            val conflitti = etichette.indices.groupBy { indice ->
                etichette[indice].lowercase()
            }.filterValues { it.size > 1 }
            if (conflitti.isEmpty()) break
            conflitti.values.forEach { gruppo ->
                gruppo.forEach { indice ->
                    val segmentiFile = segmenti[indice]
                    // In round n a conflicting label becomes the last n+1 segments. A shallower
                    // file keeps its longest possible label, so a conflict may remain.
                    val aggiunti = genitori.coerceAtMost((segmentiFile.size - 1).coerceAtLeast(0))
                    if (aggiunti > 0) {
                        etichette[indice] =
                            segmentiFile.subList(segmentiFile.size - 1 - aggiunti, segmentiFile.size)
                                .joinToString(File.separator)
                    }
                }
            }
        }
        return etichette
    }
}
