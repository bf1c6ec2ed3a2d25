/*
 * Cleanup result for a Compose disposable effect. Disposing detaches the lifecycle observer, then
 * tells BgmPlayer the app is no longer in the foreground.
 */
package com.galmeto.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ForegroundObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        BgmPlayer.setAppForeground(false)
    }
}
