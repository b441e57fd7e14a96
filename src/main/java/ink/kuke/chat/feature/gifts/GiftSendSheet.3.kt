package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Runs [fn] only while the given flag is not set.
 */
private fun onSheetAction(fn: () -> Unit, imeExpanded: MutableState<Boolean>) {
    // The action is dropped, not deferred, while the flag is true, and the flag is read at the
    // moment of the call.
    if (!imeExpanded.value) {
        fn()
    }
}

@Composable
private fun SheetHeader(title: String, onHistory: (() -> Unit)?) {
    val t = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(GiftColors.roseSoft),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(KcIcons.gift, GiftColors.rose, size = 17.dp)
        }
        // weight(1f) takes all remaining width, which pushes the history action to the end of the
        // row.
        Text(
            title,
            style = KcTheme.type.title,
            color = t.text,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
        )
        // With no callback, the history action is left out entirely and the title fills the row.
        if (onHistory != null) {
            // The same interaction source drives both pressScale and clickable. With indication =
            // null, the scale is the only press feedback.
            val hi = rememberInteraction()
            // Padding comes after clickable, so the padded area is also tappable.
            Row(
                modifier = Modifier
                    .pressScale(hi)
                    .clip(CircleShape)
                    .clickable(interactionSource = hi, indication = null, onClick = onHistory)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(KcIcons.history, GiftColors.rose, size = 15.dp)
                Text("礼物记录", style = KcTheme.type.secondary, color = GiftColors.rose,
                    fontWeight = FontWeight.W600, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
