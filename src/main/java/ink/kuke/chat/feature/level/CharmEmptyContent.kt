/*
 * Renders the charm list's empty state as one centered, muted line of secondary-style text, placed
 * 64dp below the top.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class CharmEmptyContent(
  private val type: KcType,
  private val colors: KcColors,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    // fillMaxWidth lets TextAlign.Center center the text across the whole row rather than only
    // within the text's own width.
    Text(
      "还没有人收到礼物",
      modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
      textAlign = TextAlign.Center,
      color = colors.muted,
      style = type.secondary
    )
  }
}
