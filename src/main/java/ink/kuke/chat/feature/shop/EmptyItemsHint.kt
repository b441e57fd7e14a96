/*
 * Shows a single muted placeholder, padded 32dp on every side, saying no goods are listed yet and
 * that they will appear here once put on sale.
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

@Composable
internal fun LazyItemScope.EmptyItemsHint(kt: KcType, kc: KcColors) {
  Text("还没有上架商品，商品上架后会出现在这里。", modifier = Modifier.padding(32.dp), color = kc.muted, style = kt.secondary)
}
