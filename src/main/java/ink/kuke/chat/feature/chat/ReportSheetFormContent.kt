/*
 * Draws the body of the report sheet inside a column: the target's label, the reason chips, a
 * description field, an optional checklist of evidence messages, a screenshot row, one message
 * line and a submit button. The caller owns all the form state as MutableState and
 * SnapshotStateList values. This composable reads them for display and writes them on taps, so
 * each change recomposes the form. The limits come from maxEvidence and maxAttachments. Submitting
 * runs submitReport in the caller's coroutine scope.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 举报表单：分类 chips + 描述 + 证据 + 截图 + 提交。
 */
@Composable
internal fun ColumnScope.ReportSheetFormContent(
    target: ReportTarget,
    colors: KcColors,
    blocker: String,
    scope: CoroutineScope,
    controller: ChatController,
    clean: String,
    context: Context,
    onDismiss: () -> Unit,
    reasons: MutableState<List<Pair<String, Boolean>>>,
    reason: MutableState<String>,
    description: MutableState<String>,
    maxEvidence: MutableState<Int>,
    evidenceIds: SnapshotStateList<Long>,
    attachments: SnapshotStateList<String>,
    pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    uploading: MutableState<Boolean>,
    maxAttachments: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Shows the label of the thing being reported, cut to two lines with an ellipsis.
    Text(
        target.label,
        style = KcTheme.type.secondary,
        color = colors.muted,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only the name of each pair is used here; its Boolean is ignored. Because reason holds a
        // single string, at most one chip is selected. Tapping the selected chip again keeps it
        // selected.
        reasons.value.forEach { (name, _) ->
            Chip(name, selected = reason.value == name) { reason.value = name }
        }
    }

    // The whole edit is rejected, not truncated. With 295 characters, pasting 10 more leaves the
    // field at 295.
    KcTextField(
        value = description.value,
        // 超过 300 字的输入直接忽略
        onChange = { if (it.length <= 300) description.value = it },
        placeholder = "补充说明（最多 300 字）",
        singleLine = false,
        height = 90.dp,
    )

    // The hint and the checklist appear only when the target carries candidate messages.
    if (target.evidence.isNotEmpty()) {
        Text(
            text = "勾选证据消息（最多 ${maxEvidence.value} 条）",
            style = KcTheme.type.secondary,
            color = colors.muted,
        )
        // At most the first 20 messages are listed. A message counts as selected when its id is in
        // evidenceIds.
        target.evidence.take(20).forEach { message ->
            val isSelected = message.id in evidenceIds
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) colors.accentSoft else colors.panelMuted)
                    .clickable {
                        // Deselecting always works. Selecting works only below the cap: with
                        // maxEvidence at 3 and three ids chosen, tapping a fourth row does
                        // nothing.
                        if (isSelected) {
                            evidenceIds.remove(message.id)
                        } else if (evidenceIds.size < maxEvidence.value) {
                            evidenceIds.add(message.id)
                        }
                    }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check icon and the row background both follow isSelected.
                KcIcon(
                    icon = if (isSelected) KcIcons.checkCircle else KcIcons.circle,
                    tint = if (isSelected) colors.accent else colors.subtle,
                    size = 20.dp,
                )
                Text(
                    text = messagePreview(message),
                    style = KcTheme.type.secondary,
                    color = colors.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 10.dp),
                )
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Picking is allowed only below the cap and while no upload runs. At 3/3, or while
        // uploading, the text is dimmed and not clickable.
        val canPick = attachments.size < maxAttachments.value && !uploading.value
        Text(
            text = if (uploading.value) "上传中…" else "添加截图（${attachments.size}/${maxAttachments.value}）",
            style = KcTheme.type.secondary,
            color = if (canPick) colors.accent else colors.subtle,
            modifier = Modifier.clickable(enabled = canPick) {
                // Opens the system photo picker limited to images. The contract returns a single
                // Uri?, so each launch yields at most one image.
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
        // The clear action empties every attachment at once and appears only when there is
        // something to clear.
        if (attachments.isNotEmpty()) {
            Text(
                text = "清除",
                style = KcTheme.type.secondary,
                color = colors.muted,
                modifier = Modifier.clickable { attachments.clear() },
            )
        }
    }

    // 优先显示提交报错，其次是非空的校验提示。
    (error.value ?: blocker.takeIf { it.isNotEmpty() })?.let { msg ->
        Text(text = msg, style = KcTheme.type.caption, color = colors.danger)
    }

    // The button is enabled only when blocker is empty and nothing is submitting or uploading.
    // busy is set before launching so the button disables at once, and error is cleared so a stale
    // failure stops showing while the request runs.
    KcButton(
        text = if (busy.value) "提交中…" else "提交举报",
        onClick = {
            busy.value = true
            error.value = null
            scope.launch {
                // The selection is read when the request body is built, before the first suspension.
                // The text sent is clean, not description.value. submitReport
                // closes the sheet on success, and on failure shows the error and clears busy.
                submitReport(controller, target, clean, evidenceIds, reason, attachments, context, onDismiss, error, busy)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = blocker.isEmpty() && !busy.value && !uploading.value,
    )

}
