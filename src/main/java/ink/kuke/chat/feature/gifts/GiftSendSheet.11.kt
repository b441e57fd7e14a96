package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme

// Message input field of the gift sheet: a single-line text field with a placeholder
// and a character counter beside it. Input longer than maxLength is ignored.
@Composable
private fun MessageField(value: String, maxLength: Int, placeholder: String, onValueChange: (String) -> Unit) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panelMuted)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("留言", color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(end = 12.dp))
        Box(modifier = Modifier.weight(1f).padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
            // BasicTextField draws no placeholder, so this hint is stacked under it in the same
            // Box and shown only while the value is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = colors.subtle, style = KcTheme.type.body, maxLines = 1)
            }
            // An edit that would go past maxLength is dropped whole rather than cut, so pasting
            // text longer than the remaining room changes nothing. Length is counted in UTF-16
            // units, so some emoji count as two.
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= maxLength) onValueChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = KcTheme.type.body.copy(color = colors.text),
                singleLine = true,
                cursorBrush = SolidColor(GiftColors.rose),
            )
        }
        // Uses the same String.length as the filter, so "hello" with maxLength 50 reads "5/50".
        Text(
            "${value.length}/$maxLength",
            color = colors.subtle,
            style = KcTheme.type.caption,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
