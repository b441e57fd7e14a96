/*
 * Returned from a DisposableEffect, it saves the current text and visibility as a draft for userId
 * when the effect leaves, unless publishedState is set.
 */
package ink.kuke.chat.feature.feed

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** 离开且未发布 → 保存草稿 */
class SaveDraftOnDispose(
    private val context: Context,
    private val userId: Long,
    private val publishedState: MutableState<Boolean>,
    private val fieldState: MutableState<TextFieldValue>,
    private val visibilityState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // States are read at dispose time, so the latest text and visibility are saved, and a
        // completed publish skips the draft.
        if (!publishedState.value) {
            saveDraft(
                context,
                userId,
                fieldState.value.text,
                visibilityState.value,
            )
        }
    }
}
