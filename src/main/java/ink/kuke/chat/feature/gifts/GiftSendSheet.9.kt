package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Inactive keys draw transparent with a subtle tint and ignore taps, because clickable is disabled
 * when active is false.
 */
@Composable
private fun StepKey(icon: androidx.compose.ui.graphics.vector.ImageVector, active: Boolean, onClick: () -> Unit) {
  val colors = KcTheme.colors
  // One interaction source feeds both pressScale and clickable. The press shrinks the key to 0.88,
  // which stands in for the ripple that indication = null turns off.
  val interactionSource = rememberInteraction()
  Box(
    modifier = Modifier
      .size(32.dp)
      .pressScale(interactionSource, pressed = 0.88f)
      .clip(RoundedCornerShape(9.dp))
      .background(if (active) colors.raised else androidx.compose.ui.graphics.Color.Transparent)
      .clickable(interactionSource = interactionSource, indication = null, enabled = active, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    KcIcon(
      icon,
      tint = if (active) colors.text else colors.subtle,
      size = 16.dp,
    )
  }
}

// Two tiles per row; a spacer keeps a lone last tile at half width.
@Composable
internal fun ItemGrid(
  items: List<ShopItem>,
  selectedSku: String,
  recipient: GiftRecipient,
  canSend: (ShopItem) -> Boolean,
  onSkuClick: (String) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    // An empty list draws no rows. An odd count leaves one item in the last chunk.
    items.chunked(2).forEach { row ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top,
      ) {
        row.forEach { item ->
          val selected = item.sku == selectedSku
          val itemCanSend = canSend(item)
          ItemTile(
            item = item,
            selected = selected,
            canSend = itemCanSend,
            recipient = recipient,
            modifier = Modifier.weight(1f),
          ) {
            onSkuClick(item.sku)
          }
        }
        if (row.size == 1) Spacer(Modifier.weight(1f))
      }
    }
  }
}
