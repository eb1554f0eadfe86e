/*
 * Defines the app's single dark palette as fixed ARGB colours and maps them onto a Material3 dark
 * scheme, so screens can use the named colours directly or through the theme slots.
 */
package com.dortalin.nasosanshare

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** Palette colori dell'app (tema scuro unico). */
@Suppress("DEPRECATION")
internal object Colori {
    /**
     * Keep every constant above temaScuro: object properties initialise top to bottom, and
     * temaScuro reads them while the object is built.
     */
    val sfondoPrincipale = Color(0xFF1E1E26)
    val pannello = Color(0xFF2A2A36)
    val areaScura = Color(0xFF16161E)
    val separatore = Color(0xFF3A3A4A)

    val testoPrincipale = Color(0xFFC8C8D2)
    /**
     * Used as onSurfaceVariant, so it is the text colour drawn over inputEntry surfaces.
     */
    val testoInput = Color(0xFFB8DEFF)

    val bordoInput = Color(0xFF4A4A5A)
    val inputEntry = Color(0xFF2D2D37)

    val accentoInfo = Color(0xFF64C8FF)
    val nota = Color(0xFF8CC8FF)

    val ok = Color(0xFF64C864)
    val errore = Color(0xFFE05555)
    val warning = Color(0xFFFFB432)

    /**
     * bottonePrimario feeds the tertiary slot, not primary; primary is accentoInfo.
     */
    val bottonePrimario = Color(0xFF149650)
    val bottoneNeutro = Color(0xFF4A4A6A)

    /**
     * Not referenced by temaScuro, so these are reachable only by name.
     */
    val stradaVeloce = Color(0xFF8CE99A)
    val stradaMedia = Color(0xFFFFC145)
    val stradaLenta = Color(0xFFFF922B)
    val testoFuoriRete = Color(0xFF8A8A9A)

    // Palette Material3 mappata sulla palette scura dell'app.
    val temaScuro = darkColorScheme(
        primary = accentoInfo,
        onPrimary = sfondoPrincipale,
        secondary = bottoneNeutro,
        onSecondary = testoPrincipale,
        tertiary = bottonePrimario,
        onTertiary = testoPrincipale,
        background = sfondoPrincipale,
        onBackground = testoPrincipale,
        surface = pannello,
        onSurface = testoPrincipale,
        surfaceVariant = inputEntry,
        onSurfaceVariant = testoInput,
        error = errore,
        onError = testoPrincipale,
        outline = separatore
    )
}
