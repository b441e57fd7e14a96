/*
 * Draws a horizontal row of rounded category chips inside a lazy list item and lets a tap choose
 * the category. Each chip compares its key with the active category to pick its colours. A tap
 * writes that key into the shared activeKey state.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 类别分段切换条:点一项把它设为当前类别。 */
@Composable
internal fun LazyItemScope.CategoryTabs(
  categories: List<ShopCategory>,
  active: ShopCategory?,
  activeKey: MutableState<String?>,
  kc: KcColors,
  kt: KcType,
) {
  Row(
    modifier = Modifier.padding(horizontal = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // A null active matches no key, so every chip then renders unselected. The highlight follows
    // active rather than activeKey, so it moves only when the caller passes a new active. Clipping
    // comes before background and clickable so the fill and the touch feedback stay rounded.
    // Padding after clickable keeps the whole chip tappable.
    categories.forEach { c ->
      val selected = c.key == active?.key
      // 选中态取填充色;未选中走中性 panel。
      Box(
        modifier =
          Modifier.clip(RoundedCornerShape(18.dp))
            .background(if (selected) kc.fill else kc.panel)
            .clickable { activeKey.value = c.key }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        Text(
          text = c.label,
          color = if (selected) kc.onFill else kc.text,
          style = kt.secondary,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}
