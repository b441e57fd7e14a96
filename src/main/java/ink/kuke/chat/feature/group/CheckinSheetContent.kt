/*
 * Renders a check-in form inside a column: a multiline text field capped at 80 characters, a live
 * length counter, and a button that hands the trimmed text to onSubmit.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.ui.theme.KcTheme

@Composable
internal fun ColumnScope.CheckinSheetContent(
    onSubmit: (String?) -> Unit,
    textState: MutableState<String>,
) {
    var text by textState
    KcTextField(text, { text = it.take(80) }, "说点什么（可选，最多 80 字）", singleLine = false, height = 72.dp)
    Text("${text.length}/80", style = KcTheme.type.caption, color = KcTheme.colors.subtle, modifier = Modifier.align(Alignment.End))
    // Trimming first means blank input becomes null, so typing only spaces submits null instead of
    // an empty string.
    KcButton("签到", { onSubmit(text.trim().ifEmpty { null }) }, Modifier.fillMaxWidth())
}
