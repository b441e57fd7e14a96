/*
 * Renders one favorite-emoji grid cell. The URL at index is made absolute and loaded as a square
 * image, and a tap passes the unconverted URL to onPick.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcColors

@Composable
fun LazyGridItemScope.FavoritePickSheetItem(
    index: Int,
    items: List<String>,
    colors: KcColors,
    onPick: (String) -> Unit,
) {
    val url = items[index]
    // One interaction source drives both pressScale and clickable, so the image shrinks to 0.92
    // while pressed. clickable is given no indication, which leaves the scale as the only press
    // feedback.
    val source = rememberInteraction()
    AsyncImage(
        Endpoints.absolute(url),
        "收藏表情",
        Modifier
            .padding(4.dp)
            .aspectRatio(1f)
            .pressScale(source, 0.92f)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .clickable(interactionSource = source, indication = null) { onPick(url) },
        contentScale = ContentScale.Fit,
    )
}
