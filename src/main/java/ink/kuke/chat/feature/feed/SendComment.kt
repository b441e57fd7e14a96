/*
 * Clears the field only when send returns true, so a failed send keeps the draft.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

// 发送并清空输入框
suspend fun sendComment(model: PostViewModel, field: MutableState<TextFieldValue>) {
    if (model.send(field.value.text)) field.value = TextFieldValue("")
}
