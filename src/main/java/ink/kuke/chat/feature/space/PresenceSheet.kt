/*
 * Bottom sheet for picking a presence status and an optional status text. It keeps draft copies of
 * both, seeded once from the initial values, and hands them to onPick only when 完成 is pressed.
 * Dismissing the sheet drops the draft without calling onPick. The selectable rows come from
 * PresenceOptions, and their order there is the order on screen.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.settings.KcTextField
import ink.kuke.chat.feature.settings.PrimaryButton
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** 自定义状态文案的字数上限。 */
private const val PresenceTextMax = 30

/**
 * 选择在线状态的底部面板：一组状态加一句可选的文案，点「完成」交给 [onPick]（状态码, 文案）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresenceSheet(
    initialStatus: String,
    initialText: String,
    onDismiss: () -> Unit,
    onPick: (String, String) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Seeded only on first composition, so a later change of initialStatus does not reset the
    // draft. A status whose key is not in PresenceOptions falls back to "online", for example an
    // unknown code the server returned.
    var status by remember { mutableStateOf(initialStatus.takeIf { s -> PresenceOptions.any { it.key == s } } ?: "online") }
    // The initial text is used unchanged, with no trimming and no check against the chosen status.
    var text by remember { mutableStateOf(initialText) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.panel,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Text("在线状态", Modifier.padding(horizontal = 20.dp, vertical = 6.dp), color = colors.text, style = type.title)
            PresenceOptions.forEach { option ->
                val selected = option.key == status
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable { status = option.key }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted column takes all remaining width, which pushes the check or
                    // placeholder to the end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(option.label, color = colors.text, style = type.rowTitle)
                        Text(option.detail, color = colors.muted, style = type.caption)
                    }
                    if (selected) {
                        KcIcon(KcIcons.check, colors.accent, size = 20.dp)
                    } else {
                        // A placeholder the same 20dp size as the check icon keeps selected and
                        // unselected rows equally wide. It is filled with colors.panel, the same
                        // color as the sheet.
                        Spacer(Modifier.size(20.dp).background(colors.panel, CircleShape))
                    }
                }
            }
            Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text("状态文案（可选）", color = colors.muted, style = type.caption, modifier = Modifier.padding(bottom = 6.dp))
                // The status only changes the hint, so "custom" does not force any text. maxLength
                // caps input at PresenceTextMax (30).
                KcTextField(text, { text = it }, hint = if (status == "custom") "写一句自己的状态" else "留空就显示状态名", maxLength = PresenceTextMax)
                Spacer(Modifier.height(14.dp))
                // The sheet does not close itself. onPick gets the raw status key and text, and
                // the caller decides when to hide the sheet.
                PrimaryButton("完成", { onPick(status, text) }, Modifier.fillMaxWidth())
            }
        }
    }
}
