/*
 * Draws one row of a batch emoji sheet: a 52dp preview of the draft at index sits beside a text
 * field that edits the names list at the same index. drafts and names are read by position
 * together, so their orders must match.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.ui.theme.KcColors

@Composable
internal fun LazyItemScope.BatchEmojiSheetItem(
    index: Int,
    drafts: List<EmojiDraft>,
    colors: KcColors,
    names: SnapshotStateList<String>,
) {
    val draft = drafts[index]
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Uses the draft's localUri when it is non-null, and otherwise loads the absolute form of
        // imageUrl.
        AsyncImage(
            model = draft.localUri ?: Endpoints.absolute(draft.imageUrl),
            contentDescription = "预览",
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.panelMuted),
            contentScale = ContentScale.Fit,
        )
        // If names is shorter than index + 1, the field reads an empty string and edits are
        // dropped. Typed text is cut to GroupEmojis.NAME_MAX characters before it is stored.
        KcTextField(
            names.getOrElse(index) { "" },
            { v -> if (index < names.size) names[index] = v.take(GroupEmojis.NAME_MAX) },
            "表情名称，最多 12 个字",
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
        )
    }
}
