package ink.kuke.chat.feature.share

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** Ink-styled search field. */
@Composable
private fun SearchField(value: String, onChange: (String) -> Unit) {
    val ink = plusInk()
    // Clip precedes background so the wash fills a pill (50 percent corners, 21dp radius at 42dp
    // height); the trailing padding insets content inside it.
    Row(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 4.dp)
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(50))
            .background(ink.wash2)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.search, tint = ink.faint, size = 16.dp)
        // weight(1f) gives the field all width left between the icon and clear button.
        Box(modifier = Modifier.padding(start = 8.dp).weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the text field in the same Box and shows only while the
            // query is empty.
            if (value.isEmpty()) {
                Text("搜索聊天、好友", color = ink.faint, style = KcTheme.type.secondary)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = KcTheme.type.secondary.copy(color = ink.ink),
                singleLine = true,
                cursorBrush = SolidColor(ink.ink),
            )
        }
        // The clear button exists only while there is text; it reports "" through onChange, so the
        // caller's state is what actually clears.
        if (value.isNotEmpty()) {
            Box(
                modifier = Modifier.size(28.dp).clip(CircleShape).clickable { onChange("") },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.close, tint = ink.faint, size = 14.dp, contentDescription = "清空")
            }
        }
    }
}

/** The strip of currently selected targets. */
@Composable
private fun ChosenStrip(model: ShareModel) {
    val ink = plusInk()
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        contentPadding = PaddingValues(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys come from it.key and must be unique within the strip; they keep each chip's item
        // state tied to its target when others are toggled away.
        val list = model.selected.toList()
        items(list, key = { it.key }) { picked ->
            Column(
                modifier = Modifier.width(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(ink.wash2).clickable { model.toggleSelected(picked) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the title's first character, or "·" when the title is empty, so the
                    // circle is never blank.
                    Text(picked.title.take(1).ifEmpty { "·" }, fontWeight = FontWeight.W600, style = KcTheme.type.body)
                }
                Text(
                    picked.title,
                    modifier = Modifier.padding(top = 4.dp),
                    color = ink.faint,
                    style = KcTheme.type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Caption group label for a share-sheet section. */
@Composable
private fun SectionLabel(text: String) {
    val ink = plusInk()
    Text(
        text,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 6.dp),
        color = ink.faint,
        style = KcTheme.type.caption,
        fontWeight = FontWeight.W500,
        letterSpacing = 0.04.em,
    )
}
