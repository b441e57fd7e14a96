/*
 * Page chrome: KcPage frames a pushed screen with a back bar, KcLargeTitle heads a tab, and
 * KcOverlineLabel names a list section. Both bars apply statusBarsPadding themselves, so they
 * belong at the top of the window under the status bar. In each bar the title takes weight 1, and
 * the actions follow in RowScope at their natural width. A long title therefore shrinks instead of
 * pushing the actions off screen.
 */
package ink.kuke.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * A pushed page: a 44 dp title bar under the status bar, with a back button, the title (and an
 * optional [subtitle] under it) and the [actions] at the end, then the [content] filling the rest.
 */
@Composable
fun KcPage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = NoTopBar,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = KcTheme.colors
    // content runs in this ColumnScope below the bar, so it can use weight to take the remaining
    // height.
    Column(modifier.fillMaxSize().background(colors.list)) {
        Row(
            Modifier.fillMaxWidth().background(colors.list).statusBarsPadding().heightIn(min = 44.dp).padding(start = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is a 44 dp circular touch target; clip comes before clickable so the press
            // ripple stays round.
            Box(
                Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The content description "返回" is what screen readers announce for the back
                // button.
                KcIcon(KcIcons.chevronLeft, colors.text, size = 24.dp, contentDescription = "返回")
            }
            // The title and subtitle each ellipsize at one line within the width left between the
            // back button and the actions.
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(title, color = colors.text, style = KcTheme.type.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle != null) {
                    Text(subtitle, color = colors.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The actions receive the row's scope, so they may use weight or align.
            actions()
        }
        content()
    }
}

/** A tab's large title bar: the [title] on the left, the [actions] on the right. */
@Composable
fun KcLargeTitle(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = NoTopBar,
) {
    // Unlike KcPage's bar, this one is a fixed 56 dp tall, and the 20 dp start inset aligns the
    // title with the list content.
    Row(
        modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With maxLines 1 and the default overflow, an over-long title is clipped rather than
        // ellipsized.
        Text(title, Modifier.weight(1f), color = KcTheme.colors.text, style = KcTheme.type.display, maxLines = 1)
        actions()
    }
}

/** A small overline label above a list section. */
@Composable
fun KcOverlineLabel(text: String, modifier: Modifier = Modifier) {
    // The muted colour and group style set the label apart from row text.
    Text(text, modifier, color = KcTheme.colors.muted, style = KcTheme.type.group)
}
