/*
 * Icon slot that draws the plus glyph at 22 dp, tinted with the palette's onFill color.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors

internal class FeedPlusIcon(private val colors: KcColors) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    KcIcon(KcIcons.plus, tint = colors.onFill, size = 22.dp)
  }
}
