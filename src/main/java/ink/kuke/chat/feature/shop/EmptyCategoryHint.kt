/*
 * Shows a single muted placeholder line, padded 32dp on every side, saying this category has no
 * goods yet, as one lazy list item.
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
internal fun LazyItemScope.EmptyCategoryHint(kt: KcType, kc: KcColors) {
  Text("这个类别还没有商品。", modifier = Modifier.padding(32.dp), color = kc.muted, style = kt.secondary)
}
