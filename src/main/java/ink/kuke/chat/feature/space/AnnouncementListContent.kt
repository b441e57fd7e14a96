/*
 * Renders announcements as a scrollable list of tappable cards, or a single empty-state item when
 * there are none. Each card shows an optional pinned pill, the title, a two-line summary built by
 * stripForSummary and a date from dateLabel. Tapping writes the card's id into the caller-owned
 * selectedId state, the only way a selection leaves this composable.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.settings.Pill
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * List of announcements plus the empty state. Tapping a row selects that
 * announcement.
 */
@Composable
internal fun AnnouncementListContent(
    list: List<Announcement>,
    colors: KcColors,
    type: KcType,
    selectedId: MutableState<Long?>,
) {
    // An empty list returns early with only the empty item, so none of the filled list's padding
    // or spacing applies.
    if (list.isEmpty()) {
        LazyColumn(modifier = Modifier.fillMaxSize()) { item { AnnouncementEmptyItem(colors, type) } }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys rows by announcement id so Compose keeps each row's state with its announcement
        // when the list changes; duplicate ids make LazyColumn throw.
        items(list.size, key = { list[it].id }) { i ->
            val a = list[i]
            // Clip comes before background so the panel fill gets rounded corners, and clickable
            // comes before padding so the whole card, padding included, is tappable.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.panel)
                    .clickable { selectedId.value = a.id }
                    .padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (a.pinned) {
                        Pill("置顶", colors.accent)
                        // The empty Box is 6dp wide and serves as a gap between pill and title.
                        Box(Modifier.padding(end = 6.dp))
                    }
                    // Weight 1f gives the title whatever width the pill leaves.
                    Text(
                        a.title,
                        color = colors.text,
                        style = type.rowTitle,
                        fontWeight = FontWeight.W600,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                }
                Text(
                    stripForSummary(a.content),
                    style = type.secondary,
                    color = colors.muted,
                    maxLines = 2,
                    modifier = Modifier.padding(top = 6.dp),
                )
                Text(
                    dateLabel(a.createdAt),
                    style = type.caption,
                    color = colors.subtle,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
