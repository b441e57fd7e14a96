/*
 * Draws a preview of a gift's body in Compose. With no item it falls back to the gift's glyph;
 * otherwise the item's category string picks the rendering. Frame items go through FramedAvatar,
 * which parses the frame style (remembered per style value) and grows an outer box to leave room
 * for the ring. Bubble items go through MiniBubble, which parses a skin and scales radius, border,
 * padding and text by container size. Any other category shows a shirt icon on a rounded rose
 * tile.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import ink.kuke.chat.feature.shop.frameDecor
import ink.kuke.chat.feature.shop.parseAvatarFrame
import ink.kuke.chat.feature.shop.parseBubbleSkin
import ink.kuke.chat.feature.shop.toBrush
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.JsonElement

/**
 * 礼物本体的预览：没有外观物品时画表情字形；外观类画它真正的样子——
 * - 头像框：拿戴礼者的头像把框罩上去；
 * - 气泡：直接用皮肤真画一个，配上传入的示例字；
 * - 其余外观：衣服图标胶囊。
 * @param text 当气泡用的预览字
 */
@Composable
fun GiftThing(
    gift: GiftRef?, item: GiftItemRef?, size: Dp,
    modifier: Modifier = Modifier, wearer: Wearer? = null, text: String = "你好呀",
) {
    // No item means no appearance preview; a null gift gives an empty glyph.
    if (item == null) {
        GiftGlyph(gift?.icon.orEmpty(), size, modifier)
        return
    }
    when (item.category) {
        "frame" -> Box(modifier.size(size), contentAlignment = Alignment.Center) {
            // The avatar image gets 74% of size, e.g. 64dp gives about 47.4dp. FramedAvatar then
            // adds the frame ring around it, so its own box can be larger than this one.
            FramedAvatar(item.style, wearer, size * 0.74f)
        }
        "bubble" -> Box(modifier.widthIn(max = size * 2.2f), contentAlignment = Alignment.Center) {
            // Width is capped at 2.2 times size. MiniBubble keeps the text to one line and ends it
            // with an ellipsis instead of wrapping.
            MiniBubble(item.style, text, size)
        }
        else -> Box(
            modifier.size(size).clip(RoundedCornerShape(size * 0.26f)).background(GiftColors.roseSoft),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(KcIcons.shirt, GiftColors.rose, size = size * 0.5f)
        }
    }
}

/**
 * 头像套上头像框。容器按框的宽度与间距在头像外圈留出空地，装饰经由 [frameDecor] 画在头像上；
 * 没有戴礼者时画一个「礼」字占位。
 */
@Composable
fun FramedAvatar(
    frame: JsonElement?, wearer: Wearer?, imgDp: Dp,
    modifier: Modifier = Modifier,
) {
    val parsed = remember(frame) { parseAvatarFrame(frame) }
    // For example, an 80dp image gives a factor of 2, doubling every frame measurement.
    val density = imgDp / 40f                        // 框的标尺基准是 40dp
    // The ring is (width + gap) scaled, e.g. width 3 and gap 2 at 80dp give 10dp, so the outer box
    // is 100dp. A null parse gives a ring of zero.
    val ring = (parsed?.width ?: 0f) * density + (parsed?.gap ?: 0f) * density
    Box(modifier.size(ring * 2 + imgDp), contentAlignment = Alignment.Center) {
        // With no wearer, frameDecor receives 0L as the id.
        val decorated = when {
            parsed == null -> Modifier.size(imgDp)   // 解析失败：当无框
            else -> Modifier.size(imgDp).frameDecor(parsed, false, wearer?.id ?: 0L)
        }
        Box(decorated, contentAlignment = Alignment.TopStart) {
            if (wearer != null) Avatar(wearer.avatarUrl, wearer.name, wearer.id, imgDp)
            else Box(
                Modifier.size(imgDp).clip(CircleShape).background(Color(0xFFF06595)),
                contentAlignment = Alignment.Center,
            ) { Text("礼", color = Color.White, fontSize = (imgDp.value * 0.4f).sp) }
        }
    }
}

/**
 * 迷你气泡：按皮肤画填充色 / 渐变、描边、圆角与字色，[text] 是预览字。
 */
@Composable
fun MiniBubble(style: JsonElement?, text: String, size: Dp, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    val skin = remember(style) { parseBubbleSkin(style) }
    // The paint is chosen for the current light or dark theme.
    val paint = skin?.paint(colors.isDark)
    // Keyed on paint, so the brush is rebuilt only when the resolved paint changes.
    val fillBrush = remember(paint) { paint?.fill?.let { toBrush(it) } }
    // 皮肤值按容器尺寸缩放。
    val scale = (size.value / 64f).coerceIn(0.55f, 1.3f)
    // For example, size 32 gives 0.5, which is clamped to 0.55, so the default radius of 14
    // becomes 7.7dp.
    val shape = RoundedCornerShape(((skin?.radius ?: 14) * scale).dp)
    // Clipping comes before the background so the fill follows the rounded shape.
    var bubble = modifier.clip(shape)
        .then(if (fillBrush != null) Modifier.background(fillBrush) else Modifier.background(colors.bubbleOut))
    // The border width has a floor of 0.5dp, e.g. a width of 0.5 at scale 0.55 would be 0.275 but
    // is drawn at 0.5.
    paint?.border?.let { (color, width) -> bubble = bubble.border((width * scale).coerceAtLeast(0.5f).dp, color, shape) }
    // Padding is applied after the border, so the text sits inside the border.
    bubble = bubble.padding(horizontal = (11 * scale).dp, vertical = (7 * scale).dp)
    val fgColor = paint?.text ?: colors.onBubbleOut
    Box(bubble, contentAlignment = Alignment.TopStart) {
        Text(
            text, fontSize = (13.5f * scale).sp, lineHeight = (18 * scale).sp, color = fgColor,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
