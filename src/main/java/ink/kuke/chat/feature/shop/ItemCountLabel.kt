/*
 * Renders a muted header made of one category label and the item count.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// ── 商品区(按类别) ──

@Composable
internal fun LazyItemScope.ItemCountLabel(items: List<ShopItem>, categories: List<ShopCategory>, kt: KcType, kc: KcColors) {
  // With a first label L and three items this reads "L · 3 件". An empty categories list throws
  // IndexOutOfBoundsException.
  Text(
    text = "${categories[0].label} · ${items.size} 件",
    modifier = Modifier.padding(horizontal = 20.dp),
    color = kc.muted,
    style = kt.group,
  )
}
