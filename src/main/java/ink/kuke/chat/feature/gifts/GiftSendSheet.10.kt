package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.feature.groupplus.CoinMark
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.formatCoins
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 礼物面板中的单个商品格：缩略预览、名称、周期角标与价格。
 */
@Composable
private fun ItemTile(
    item: ShopItem,
    selected: Boolean,
    owned: Boolean,
    recipient: GiftRecipient?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    // Because the same source also drives clickable with indication = null, the scale from
    // pressScale is the only press feedback the tile shows.
    val src = rememberInteraction() // 自建交互源：点按缩放与点击共用
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. pressScale comes first so the whole tile scales, clip precedes
    // background and border so both follow the rounded shape, and padding comes last so the click
    // area covers the full tile.
    Column(
        modifier = modifier
            .pressScale(src)
            .clip(shape)
            .background(if (selected) GiftColors.roseSoft else colors.panelMuted)
            .border(1.5.dp, if (selected) GiftColors.rose else Color.Transparent, shape)
            // 点格子交给调用方处理选中
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(8.dp),
    ) {
        // graphicsLayer sits after background, so the dark panel stays opaque while the preview
        // and the owned badge are drawn at 0.45 alpha.
        Box(
            modifier = Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(10.dp)).background(colors.chat)
                // 已拥有的商品预览变淡
                .graphicsLayer { alpha = if (owned) 0.45f else 1f },
            contentAlignment = Alignment.Center,
        ) {
            // 有收礼人时以其为佩戴者预览；预览文字为空时用默认问候。
            GiftThing(
                null,
                item = GiftItemRef(item.sku, item.name, item.category, item.style, item.durationDaysOrNull),
                size = 60.dp,
                wearer = recipient?.let { Wearer(it.id, it.name, it.avatarUrl) },
                note = item.previewText.trim().ifBlank { "你好呀" },
            )
            // The owned badge is aligned to the top-left corner, over the preview.
            if (owned) {
                Text("Ta 已拥有", modifier = Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.W600)
            }
        }
        Text(
            item.name, color = colors.text, style = KcTheme.type.secondary,
            fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp, start = 2.dp),
        )
        // 角标 + 金币同一行，中间用 weight 撑开两端。
        // 有周期的商品角标用金色，否则用灰色。
        val meta = item.durationDaysOrNull != null
        Row(Modifier.padding(top = 4.dp, start = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                termLabel(item.durationDaysOrNull), fontSize = 10.5.sp, fontWeight = FontWeight.W600,
                color = if (meta) GiftColors.gold else colors.muted,
                modifier = Modifier.clip(RoundedCornerShape(5.dp))
                    .background(if (meta) GiftColors.gold.copy(alpha = 0.14f) else colors.border)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
            // The weighted spacer takes all leftover width, which pins the price to the right edge
            // whatever the label's width.
            Spacer(Modifier.weight(1f))
            CoinMark(11.dp)
            Text(formatCoins(item.price), color = colors.muted, fontSize = 11.5.sp, modifier = Modifier.padding(start = 3.dp))
        }
    }
}
