/*
 * Toggles a message's featured state with one POST. Success shows a toast; a featured_limit error
 * code fills the upgrade hint; any other failure goes to the controller's error state.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.groupplus.getApiCode

/** 标/取精华：直调精华接口，按结果给提示。超限走升级提示。 */
suspend fun featureMessage(graph: AppGraph, cid: Long, m: Message, ctx: Context, controller: ChatController, upgradeHint: MutableState<String?>) {
    runCatching { graph.api.post("/conversations/$cid/messages/${m.id}/feature") }
        .onSuccess { env ->
            val featured = env.asObj()?.b("featured") ?: !m.featured
            toast(ctx, if (featured) "已设为精华" else "已取消精华")
        }
        .onFailure {
            if (it.getApiCode() == "featured_limit") upgradeHint.value = it.userMessage() else controller.error.value = it.userMessage()
        }
}
