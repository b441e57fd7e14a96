/*
 * Renders three danger-styled rows for clearing history, reporting and leaving; each click only
 * sets the shared Sub state, so whoever owns that state shows the matching confirm or report step.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ink.kuke.chat.ui.icons.KcIcons

/** Destructive actions card of the group info screen. */
internal class GroupDangerColumn(
    private val detail: GroupDetail,
    private val state: MutableState<Sub>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupRow(KcIcons.trash, "清空聊天记录", null, danger = true, onClick = { state.value = Sub.ConfirmClear })
            GroupRow(KcIcons.flag, "举报群聊", null, danger = true, onClick = { state.value = Sub.Report })
            // Owners see the disband label and others the leave label, but both route to the same
            // ConfirmLeave step.
            GroupRow(KcIcons.logout, if (detail.owner) "解散群聊" else "退出群聊", null, danger = true, onClick = { state.value = Sub.ConfirmLeave })
        }
    }
}
