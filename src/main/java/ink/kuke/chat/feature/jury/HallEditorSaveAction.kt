/*
 * Saves a hall post in one suspend call. It creates a post when nothing is being edited and
 * otherwise updates the edited one. It then reports the result through haptics and either onSaved
 * or the error state, and finally clears the sending flag.
 */
package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

/** 保存帖子：新建或更新；成功和失败都给用户反馈。 */
private class HallEditorSaveAction(
    private val editing: HallPost?,
    private val ctx: JuryCtx,
    private val kindState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val view: View,
    private val onSaved: (HallPost) -> Unit,
    private val errorState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = runCatching {
            // Only a new post sends the kind; an update sends the post id with the trimmed title
            // and content.
            if (editing == null) ctx.api.hallCreate(
                kindState.value,
                titleState.value.trim(),
                contentState.value.trim(),
            ) else ctx.api.hallUpdate(
                editing.id,
                titleState.value.trim(),
                contentState.value.trim(),
            )
        }
        result.onSuccess { post ->
            // 保存成功给确认震动。
            Haptics.confirm(view)
            onSaved(post)
        }
        result.onFailure { e ->
            Haptics.reject(view)
            errorState.value = e.userMessage()
        }
        // This runs after either outcome, so the sending flag is released even when the request
        // fails.
        sendingState.value = false
    }
}
