/*
 * Deletes a hall post through the jury API, then either confirms, clears the hall cache and goes
 * back, or shows the error with reject haptics.
 */
package ink.kuke.chat.feature.jury

import android.view.View

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

internal suspend fun deleteHallPost(ctx: JuryCtx, post: HallPost, view: View, notice: MutableState<String?>) {
    runCatching { ctx.api.hallDelete(post.id) }
        .onSuccess {
            Haptics.confirm(view)
            // The cache entry is dropped before going back, so the hall screen is not restored
            // from its cached state.
            ctx.graph.screenCache.remove("jury.hall")
            ctx.back()
        }
        .onFailure { error ->
            notice.value = error.userMessage()
            Haptics.reject(view)
        }
}
