/*
 * Renders the rename sheet, which has a name field and a save button that checks the name before
 * saving. The checks run in order: the cleaned name must not be empty, an unchanged name just
 * closes the dialog, and a name already used by another emoji is refused with a toast. Only then
 * is the rename passed to runEmojiTask, which gets the shared busy and dialog states.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.toast
import kotlinx.coroutines.CoroutineScope

internal class EmojiSheetContent(
    private val text: MutableState<String>,
    private val context: Context,
    private val current: EmojiDialog,
    private val emojis: List<GroupEmoji>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val busy: MutableState<Boolean>,
    private val dialog: MutableState<EmojiDialog?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Input is cut to NAME_MAX as it is typed, so the field never holds a longer value.
        KcTextField(text.value, { text.value = it.take(GroupEmojis.NAME_MAX) }, "最多 12 个字")
        KcButton(if (busy.value) "保存中…" else "保存", {
            val name = GroupEmojis.cleanName(text.value)
            if (name.isEmpty()) { toast(context, "表情名称不能为空"); return@KcButton }
            // This sheet is only shown for the rename dialog.
            val rename = current as EmojiDialog.Rename
            if (name == rename.emoji.name) { dialog.value = null; return@KcButton }
            // The emoji being renamed is skipped by id, so only the other emojis in the passed
            // list count as duplicates.
            if (emojis.any { it.id != rename.emoji.id && it.name == name }) {
                toast(context, "这个群里已经有同名的表情")
                return@KcButton
            }
            runEmojiTask(scope, busy, context, dialog, { renameEmojiAction(graph, conversationId, current, name) }, "已改名")
        }, Modifier.fillMaxWidth(), enabled = !busy.value)
    }
}
