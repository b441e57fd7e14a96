/*
 * Renders the transfer block from three shared states. An error with no list shows a tappable
 * message, a missing list shows loading text, and a loaded list shows the quota row, an empty hint
 * when needed and one row per item.
 */
package ink.kuke.chat.feature.selfchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * 文件传输列表块——顶部 quota 行 + 文件列表。
 *
 * 加载失败且还没有列表时，块内展示错误消息，点击后增加重试计数以重新加载。
 */
@Composable
fun SelfInfoPageTransferList(
    type: KcType,
    colors: KcColors,
    listState: MutableState<TransferList?>,
    errorState: MutableState<String?>,
    attemptState: MutableIntState,
    onOpenTransfer: (TransferMeta) -> Unit,
) {
    val list = listState.value
    val error = errorState.value
    // The error shows only while no list exists, so once a list has loaded a later error is not
    // shown and the loaded list stays.
    if (list == null && error != null) {
        Text(
            text = error,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { attemptState.intValue += 1 }
                .padding(horizontal = 20.dp, vertical = 16.dp),
            style = type.secondary,
            color = colors.danger,
        )
    } else if (list == null) {
        Text(
            text = "加载中…",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            style = type.secondary,
            color = colors.muted,
        )
    } else {
        QuotaRow(list)
        // The empty hint comes after the quota row, so quota stays visible with no files, and
        // forEach then draws nothing.
        if (list.items.isEmpty()) {
            Divider()
            Text(
                text = "还没有有效的文件。在聊天里点「+」→「文件」发一个试试。",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                style = type.secondary,
                color = colors.muted,
            )
        }
        list.items.forEach { item ->
            Divider()
            // The row passes item.meta(), so onOpenTransfer receives a TransferMeta rather than
            // the list item.
            TransferListRow(
                item = item,
                onClick = { onOpenTransfer(item.meta()) },
            )
        }
    }
}
