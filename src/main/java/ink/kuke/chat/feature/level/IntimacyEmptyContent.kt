/*
 * Shows a muted caption at the top of the intimacy list, telling viewers that only they can see it
 * and that chatting and interacting with friends raises intimacy.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class IntimacyEmptyContent(
  private val type: KcType,
  private val colors: KcColors,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Text(
      "只有你自己看得到，和好友聊天、互动会涨亲密度。",
      modifier = Modifier.padding(bottom = 8.dp),
      color = colors.muted,
      style = type.caption
    )
  }
}
