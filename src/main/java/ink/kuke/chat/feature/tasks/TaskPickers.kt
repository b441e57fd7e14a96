/*
 * Two dialogs for editing a task: a multi-select member picker, and a picker for the due time and
 * reminder. Each keeps a working copy in remembered state and reports it only through onDone.
 * Dismissing drops the edits, and closing the dialog after onDone is left to the caller.
 * DuePickerDialog switches between its main card, a Material date picker and a time picker through
 * one stage value. Each sub-picker writes into the shared due value before returning to the main
 * card.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset

/** Picks any number of [members]; [onDone] gets the chosen ids, starting from [selected]. */
@Composable
internal fun MemberPickDialog(
    title: String,
    members: List<User>,
    selected: Set<Long>,
    onDone: (Set<Long>) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    // remember has no key, so selected is read only when the dialog first composes; later changes
    // to it while the dialog is open are ignored.
    var chosen by remember { mutableStateOf(selected) }
    DialogCard(onDismiss, title) {
        // With no members, the message still sits above the empty list and the buttons, and
        // confirming returns selected unchanged.
        if (members.isEmpty()) Text("还没有可选的成员", color = colors.muted, style = KcTheme.type.secondary)
        // The list scrolls once it is taller than 380dp, which keeps the buttons below it in view.
        Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
            // Only members are drawn, but chosen is returned whole: with selected {1, 9} and
            // members [1, 2], tapping 2 gives {1, 9, 2}.
            members.forEach { user ->
                val on = user.id in chosen
                // Each row toggles the user's id by building a new set, which replaces the state
                // value and redraws the highlight and the check.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) colors.accentSoft else Color.Transparent)
                        .clickable { chosen = if (on) chosen - user.id else chosen + user.id }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(user.avatarUrl, user.displayName, user.id, 28.dp)
                    Text(
                        user.displayName,
                        Modifier.weight(1f).padding(start = 10.dp),
                        color = colors.text,
                        style = KcTheme.type.body,
                        maxLines = 1,
                    )
                    if (on) KcIcon(KcIcons.check, colors.accent, size = 18.dp)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SoftButton("取消", onDismiss, Modifier.weight(1f))
            PrimaryButton("确定", { onDone(chosen) }, Modifier.weight(1f))
        }
    }
}

/**
 * Due time and reminder. The main view shows the date, the time and the reminder offsets
 * ([RemindOptions]); the date and the time each open their own picker ([DueStage]). "清除" hands
 * back no due time at all.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DuePickerDialog(
    initial: LocalDateTime?,
    remindMinutes: Int?,
    onDone: (DueResult) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    // Stage, due and remind are remembered without keys, so initial and remindMinutes count only
    // on first composition, and the edits survive moving between stages.
    var stage by remember { mutableStateOf(DueStage.Main) }
    var due by remember { mutableStateOf(initial) }
    var remind by remember { mutableStateOf(remindMinutes) }
    when (stage) {
        DueStage.Main -> DialogCard(onDismiss, "截止时间") {
            // The date row shows fullDateLabel's text up to its last space.
            SheetRow("日期", due?.let { fullDateLabel(toApiTime(it)).substringBeforeLast(' ') } ?: "未设置") {
                stage = DueStage.Date
            }
            // The time row is disabled until a date is set, so the Time stage always starts with a
            // non-null due.
            SheetRow("时间", due?.let { clockOf(toApiTime(it)) } ?: "未设置", enabled = due != null) {
                stage = DueStage.Time
            }
            Text("提醒", color = colors.muted, style = KcTheme.type.group)
            Column {
                // Each option sets remind to its minutes; the highlighted option is whichever one
                // equals remind.
                RemindOptions.forEach { (minutes, label) ->
                    val on = remind == minutes
                    Text(
                        label,
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) colors.accentSoft else Color.Transparent)
                            .clickable { remind = minutes }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = if (on) colors.accent else colors.text,
                        style = KcTheme.type.body,
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton("清除", { onDone(DueResult(null, null)) }, Modifier.weight(1f))
                // A reminder is never returned without a due time: due null with remind 30 still
                // yields DueResult(null, null).
                PrimaryButton("确定", { onDone(DueResult(due, if (due == null) null else remind)) }, Modifier.weight(1f))
            }
        }
        DueStage.Date -> {
            // The date picker works in UTC midnight millis; the chosen day keeps the time already set,
            // or 18:00 for a new due time.
            val state = rememberDatePickerState(
                initialSelectedDateMillis = (due ?: LocalDateTime.now()).toLocalDate()
                    .atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
            )
            // Dismissing or cancelling returns to the main card and leaves due as it was.
            DatePickerDialog(
                onDismissRequest = { stage = DueStage.Main },
                confirmButton = {
                    TextButton({
                        // If no day is selected, due is left unchanged, but the stage still goes
                        // back to Main.
                        state.selectedDateMillis?.let { millis ->
                            val day = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                            due = day.atTime(due?.toLocalTime() ?: LocalTime.of(18, 0))
                        }
                        stage = DueStage.Main
                    }) { Text("确定") }
                },
                dismissButton = { TextButton({ stage = DueStage.Main }) { Text("取消") } },
            ) { DatePicker(state) }
        }
        DueStage.Time -> {
            // The picker opens at the current due time, with 18:00 only as a fallback.
            val start = due?.toLocalTime() ?: LocalTime.of(18, 0)
            val state = rememberTimePickerState(start.hour, start.minute, is24Hour = true)
            // Dismissing this card goes back to the main card, not out of the whole dialog.
            DialogCard({ stage = DueStage.Main }, "时间") {
                TimePicker(state)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SoftButton("取消", { stage = DueStage.Main }, Modifier.weight(1f))
                    PrimaryButton("确定", {
                        // Only the hour and the minute change; the date already in due is kept.
                        due = due?.toLocalDate()?.atTime(state.hour, state.minute)
                        stage = DueStage.Main
                    }, Modifier.weight(1f))
                }
            }
        }
    }
}
