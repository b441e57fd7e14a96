/*
 * Serves as the result a Compose DisposableEffect returns, so leaving composition or changing
 * effect keys detaches the lifecycle observer.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** 释放时从 [lifecycle] 上移除 [observer]。 */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
