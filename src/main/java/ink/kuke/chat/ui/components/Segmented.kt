/*
 * Draws equal-width segments on a shared rounded track, highlights every entry equal to selected,
 * and reports taps on the other segments through onSelect. The caller owns the selection, so the
 * highlight moves only when the caller passes the new value back. The file also defines a red
 * count pill that draws nothing for counts of zero or below.
 */
package ink.kuke.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme

/**
 * A segmented control over [entries]: each segment shows [label] of its entry and then its
 * [badge]; tapping a segment that is not [selected] calls [onSelect].
 */
@Composable
fun <T> KcSegmentedControl(
    entries: List<T>,
    selected: T,
    label: (T) -> String,
    badge: @Composable (T) -> Unit = {},
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = KcTheme.colors
    // The track is 40dp tall and inset 3dp on every side, so each segment is 34dp tall and its 8dp
    // corners sit inside the track's 10dp ones.
    Row(
        modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted).padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is matched by equals, so duplicates of the selected value are all highlighted.
        // With no entries, only the empty track is drawn.
        entries.forEach { entry ->
            val on = entry == selected
            // weight(1f) splits the width evenly whatever the label lengths. Clicking is disabled
            // on the selected segment, so onSelect only receives an entry other than the current
            // one.
            Row(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) colors.raised else Color.Transparent)
                    .clickable(enabled = !on) { onSelect(entry) }
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label(entry),
                    color = if (on) colors.text else colors.muted,
                    style = KcTheme.type.secondary,
                    fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
                    maxLines = 1,
                )
                // The 2dp gap is laid out even for the default badge, which draws nothing.
                Box(Modifier.padding(start = 2.dp)) { badge(entry) }
            }
        }
    }
}

/** A red count pill; counts above 99 read "99+". */
@Composable
fun UnreadBadge(count: Int, modifier: Modifier = Modifier) {
    // A count of zero or below emits nothing, so callers can pass the raw count.
    if (count <= 0) return
    // An 18dp minimum with 9dp corners gives a circle for one digit; longer text stretches it into
    // a pill with 5dp on each side.
    Box(
        modifier.defaultMinSize(minWidth = 18.dp, minHeight = 18.dp).clip(RoundedCornerShape(9.dp)).background(KcTheme.colors.unread).padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // For example, 7 reads "7", 99 reads "99" and 150 reads "99+".
        Text(if (count > 99) "99+" else count.toString(), color = Color.White, style = KcTheme.type.caption, fontWeight = FontWeight.W600, maxLines = 1)
    }
}
