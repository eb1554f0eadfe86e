/*
 * Draws a full-width footer: a 1 dp divider above one centered line of small credit text that
 * includes the version passed in. Both colors come from the shared Colori palette.
 */
package com.dortalin.nasosanshare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PiedipaginaApp(versione: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 1.dp, color = Colori.separatore)
        // The version is inserted after a "v" prefix. Vertical padding and the dark background sit
        // inside the full-width text, so the band spans the whole width.
        Text(
            text = "Analyst: Rossano | Dev: Claude AI | v$versione | CC BY 4.0 - rossano.example",
            modifier = Modifier
                .fillMaxWidth()
                .background(Colori.areaScura)
                .padding(vertical = 5.dp),
            color = Colori.nota,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )
    }
}
