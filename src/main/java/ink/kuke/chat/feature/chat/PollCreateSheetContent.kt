/*
 * Returns a composable column body that edits a poll draft whose state the caller owns in
 * MutableState holders and a SnapshotStateList, so each edit triggers recomposition of this form.
 * Text inputs write straight into those holders under length caps, and the options list is held
 * between two and ten entries by showing or hiding the remove and add controls. The caller
 * supplies the filled options and the valid flag. Submitting marks the form busy, calls
 * controller.createPoll in the given scope, dismisses on success and shows an error on failure.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Form body of the poll creation sheet: title, options, switches, deadline chips and submit button.
internal fun pollSheetContent(
    titleState: MutableState<String>,
    options: SnapshotStateList<String>,
    multipleState: MutableState<Boolean>,
    anonymousState: MutableState<Boolean>,
    deadlineState: MutableState<Int>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    filled: List<String>,
    valid: Boolean,
    colors: KcColors,
    controller: ChatController,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    KcTextField(
        value = titleState.value,
        onChange = { if (it.length <= 80) titleState.value = it },
        placeholder = "投票标题（最多 80 字）",
    )
    options.forEachIndexed { index, option ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An edit that would exceed 40 characters is dropped whole, not truncated, so an
            // over-long paste leaves the option unchanged.
            KcTextField(
                value = option,
                onChange = { if (it.length <= 40) options[index] = it },
                placeholder = "选项 ${index + 1}",
                modifier = Modifier.weight(1f),
            )
            // The remove icon appears only from three options up, so removal can never leave fewer
            // than two.
            if (options.size > 2) {
                KcIcon(
                    icon = KcIcons.close,
                    tint = colors.muted,
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .clickable { options.removeAt(index) },
                    size = 20.dp,
                )
            }
        }
    }
    if (options.size < 10) {
        // Hidden once there are ten options, which caps the list at ten; each tap appends a blank
        // entry.
        Text(
            text = "+ 添加选项",
            style = KcTheme.type.secondary,
            color = colors.accent,
            modifier = Modifier
                .clickable { options.add("") }
                .padding(vertical = 4.dp),
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "多选",
            style = KcTheme.type.rowTitle,
            color = colors.text,
            modifier = Modifier.weight(1f),
        )
        // The switch writes its value straight into the caller's state, which createPoll later
        // reads as the multiple flag.
        KcSwitch(checked = multipleState.value, onChange = { multipleState.value = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "匿名投票",
            style = KcTheme.type.rowTitle,
            color = colors.text,
            modifier = Modifier.weight(1f),
        )
        KcSwitch(checked = anonymousState.value, onChange = { anonymousState.value = it })
    }
    Text(text = "截止时间", style = KcTheme.type.secondary, color = colors.muted)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.horizontalScroll(rememberScrollState()),
    ) {
        // Each entry of deadlines is a pair; only its label is shown here, and the state stores
        // the chip's position, so tapping the third chip stores 2.
        deadlines.forEachIndexed { index, (label, _) ->
            Chip(
                label,
                deadlineState.value == index,
                { deadlineState.value = index },
            )
        }
    }
    errorState.value?.let {
        // The message stays visible until the next submit clears it.
        Text(text = it, style = KcTheme.type.caption, color = colors.danger)
    }
    KcButton(
        text = if (busyState.value) "发起中…" else "发起投票",
        enabled = valid && !busyState.value,
        onClick = {
            busyState.value = true
            errorState.value = null
            scope.launch {
                // Busy is set before launching, and the button is disabled while busy, so a second
                // tap cannot start another request.
                try {
                    // The selected chip's index picks an entry in deadlines; its second value is
                    // the duration, null for no deadline.
                    val minutes = deadlines[deadlineState.value].second
                    // Sends the caller's filled list rather than the editable options, and the
                    // title trimmed of surrounding whitespace.
                    controller.createPoll(
                        question = titleState.value.trim(),
                        options = filled,
                        multiple = multipleState.value,
                        anonymous = anonymousState.value,
                        durationMinutes = minutes,
                    )
                    // Reached only when createPoll returns without throwing.
                    onDismiss()
                } catch (e: Exception) {
                    // Only an ApiException's message is shown; any other exception, or one with a
                    // null message, falls back to the generic failure text.
                    errorState.value = (e as? ApiException)?.message ?: "发起失败"
                } finally {
                    // Runs on success and failure alike, re-enabling the button.
                    busyState.value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
