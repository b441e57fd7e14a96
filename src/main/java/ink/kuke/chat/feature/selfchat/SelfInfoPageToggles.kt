/*
 * Shows the pin and do-not-disturb switches for one conversation. Each switch launches
 * selfInfoPagePatch on the given scope with a JSON object holding only the fields for that switch.
 */
package ink.kuke.chat.feature.selfchat

import android.content.Context
import androidx.compose.runtime.Composable
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 「置顶」/「免打扰」开关行；切换时把对应字段 patch 到会话设置。
 */
@Composable
fun SelfInfoPageToggles(
    conversation: Conversation?,
    scope: CoroutineScope,
    graph: AppGraph,
    conversationId: Long,
    context: Context,
) {
    // A conversation that is still null shows both switches as off.
    val pinned = conversation?.pinned ?: false
    val quiet = conversation?.quiet ?: false
    ToggleRow(
        "置顶",
        pinned,
        {
            scope.selfInfoPagePatch(
                graph,
                conversationId,
                context,
                buildJsonObject {
                    put("pinned", it)
                },
            )
        },
    )
    Divider()
    ToggleRow(
        "免打扰",
        quiet,
        {
            scope.selfInfoPagePatch(
                graph,
                conversationId,
                context,
                buildJsonObject {
                    // Muting sends two fields together, message_setting as "silent" or "notify"
                    // and do_not_disturb, both taken from the new switch value it.
                    put("message_setting", if (it) "silent" else "notify")
                    put("do_not_disturb", it)
                },
            )
        },
    )
}
