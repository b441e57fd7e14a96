/*
 * Themed push buttons in two overloads: one shows fixed text at a ButtonSize, the other wraps any
 * row content with caller-set minimum size and padding. Both map a ButtonKind to colours through
 * the two private extensions, so every button kind gets the same colours. Each overload shares one
 * remembered interaction source between clickable and pressScale: a press shrinks the button, and
 * indication null means no ripple. A disabled button only fades its background to 40% alpha and
 * turns clicks off; the content colour stays full.
 */
package ink.kuke.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/** What a button does: the main action, a side action, or a destructive one. */
enum class ButtonKind { Primary, Secondary, Danger }

/** Button heights: [Sm] for bars and rows, [Md] for forms and dialogs. */
enum class ButtonSize(val height: Dp, val padding: Dp) { Sm(32.dp, 12.dp), Md(44.dp, 16.dp) }

/**
 * Primary uses fill, Secondary the muted panel, and Danger the danger colour.
 */
private fun ButtonKind.background(colors: KcColors): Color = when (this) {
    ButtonKind.Primary -> colors.fill
    ButtonKind.Secondary -> colors.panelMuted
    ButtonKind.Danger -> colors.danger
}

/**
 * Only Secondary, on its muted panel, uses normal text colour; Danger's text is onFill like
 * Primary's.
 */
private fun ButtonKind.content(colors: KcColors): Color =
    if (this == ButtonKind.Secondary) colors.text else colors.onFill

/**
 * An explicit kind overrides both flags. For example, filled = true with danger = true gives
 * Danger, and filled = false with danger = true gives Secondary.
 */
@Composable
fun KcButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = true,
    danger: Boolean = false,
    // An unfilled button ignores danger and always uses the muted panel colour.
    kind: ButtonKind = if (!filled) ButtonKind.Secondary else if (danger) ButtonKind.Danger else ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Md,
) {
    val colors = KcTheme.colors
    // clickable and pressScale need the same source; with separate ones, pressScale would never
    // see a press.
    val interaction = rememberInteraction()
    val background = kind.background(colors)
    // Order matters: clip comes before background so the colour follows the corners (10 dp for Sm,
    // 12 dp for Md), and padding comes after clickable so the padded area is also tappable.
    Box(
        modifier = modifier.height(size.height).pressScale(interaction).clip(RoundedCornerShape(if (size == ButtonSize.Sm) 10.dp else 12.dp)).background(background.copy(alpha = if (enabled) 1f else 0.4f)).clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick).padding(horizontal = size.padding),
        contentAlignment = Alignment.Center,
    ) {
        // Sm takes the secondary text style and Md the rowTitle style.
        Text(text, color = kind.content(colors), style = if (size == ButtonSize.Sm) KcTheme.type.secondary else KcTheme.type.rowTitle)
    }
}

/** A button around any [content]; it fills the width unless [fillWidth] is false. */
@Composable
fun KcButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    enabled: Boolean = true,
    fillWidth: Boolean = true,
    minWidth: Dp = 0.dp,
    minHeight: Dp = ButtonSize.Md.height,
    padding: PaddingValues = PaddingValues(horizontal = ButtonSize.Md.padding),
    content: @Composable RowScope.() -> Unit,
) {
    // By default this matches a Md button: at least 44 dp tall with 16 dp side padding.
    // defaultMinSize lets taller content grow the button.
    val colors = KcTheme.colors
    val interaction = rememberInteraction()
    // When fillWidth is true, the full width already exceeds minWidth, so minWidth only matters
    // with fillWidth false.
    Row(
        modifier = modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .defaultMinSize(minWidth, minHeight)
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .background(kind.background(colors).copy(alpha = if (enabled) 1f else 0.4f))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(padding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Children that read LocalContentColor, such as a Text without its own colour, get the
        // kind's content colour; children that set a colour keep it.
        CompositionLocalProvider(LocalContentColor provides kind.content(colors)) { content() }
    }
}
