/*
 * Cleanup object for a Compose DisposableEffect: dispose detaches the stored observer from the
 * owner's lifecycle, so it gets no further events, then calls Discovery.segnalaGuiInPrimoPiano
 * with false.
 */
package com.dortalin.nasosanshare.interfaccia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dortalin.nasosanshare.discovery.Discovery

private class RimozioneOsservatore(
    private val proprietarioLifecycle: LifecycleOwner,
    private val osservatore: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        proprietarioLifecycle.lifecycle.removeObserver(osservatore)
        Discovery.segnalaGuiInPrimoPiano(false)
    }
}
