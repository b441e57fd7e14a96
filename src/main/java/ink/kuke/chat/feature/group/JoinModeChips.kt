/*
 * Renders one chip per join mode inside a flow row. Tapping a chip either opens the join-question
 * editor or sends a settings patch through the group model, whose result message is passed to say.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.chat.Chip
import ink.kuke.chat.feature.chat.toast
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The four join modes. "question" needs a question first and also
 *  turns auto_approve off. */
class JoinModeChips(
    private val detail: GroupDetail,
    private val model: GroupModel,
    private val sub: MutableState<Sub>,
    private val context: Context,
) {
    /**
     * Content is an extension on FlowRowScope, so it can only be called from inside a flow row's
     * content block.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Each pair holds the mode key sent in the patch and the chip's label, and this order sets
        // the chip order.
        val modes = listOf(
            "approval" to "需要审核", "question" to "回答问题",
            "invite_only" to "仅邀请", "open" to "自由加入",
        )
        modes.forEach { (mode, label) ->
            Chip(label, detail.joinMode == mode, {
                when {
                    // A question made only of whitespace also counts as blank. In that case
                    // nothing is sent, and sub is switched to the question editor instead.
                    mode == "question" && detail.joinQuestion.isBlank() -> {
                        toast(context, "请先填写加群问题")
                        sub.value = Sub.EditJoinQuestion
                    }
                    else -> model.patch(
                        "/settings",
                        buildJsonObject { put("join_mode", mode); if (mode == "question") put("auto_approve", false) },
                    ) { say(context, it) }
                }
            })
        }
    }
}
