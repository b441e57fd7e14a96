/*
 * Sets up the app's shared state when the process starts and gives Coil an image loader that can
 * decode animated images. onCreate builds the AppGraph first, since the share-shortcut and update
 * watchers take it. It then starts two background sweeps of old temporary files.
 */
package ink.kuke.chat

import android.app.Application
import android.content.Context
import android.os.Build
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.chat.CameraShots
import ink.kuke.chat.feature.chat.VoicePlayer
import ink.kuke.chat.feature.settings.UpdateCenter
import ink.kuke.chat.feature.share.ShareShortcuts
import ink.kuke.chat.service.Notifier
import kotlinx.coroutines.launch

class KukeApp : Application(), ImageLoaderFactory {
    /**
     * Lateinit, so any read before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        Notifier.ensureChannels(this)
        VoicePlayer.bind(this)
        ShareShortcuts.bind(this, graph)
        UpdateCenter.watch(graph)
        // Sweep shared attachment files older than 10 minutes.
        graph.scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // Both sweeps run at the same time on IO in the graph's SupervisorJob scope, so a
            // failure in one does not cancel the other.
            ink.kuke.chat.feature.share.ShareCache.sweep(this@KukeApp, maxAgeMs = 10 * 60_000L)
        }
        // Sweep camera shots with the same 10-minute window.
        graph.scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            CameraShots.sweep(this@KukeApp, maxAgeMs = 10 * 60_000L)
        }
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components {
                // ImageDecoder exists only from API 28 (P), so older devices fall back to Coil's
                // GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
                else add(GifDecoder.Factory())
            }
            .crossfade(true)
            .build()
}
