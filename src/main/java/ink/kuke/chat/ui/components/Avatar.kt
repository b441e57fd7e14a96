package ink.kuke.chat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.appearance.AvatarShape
import ink.kuke.chat.feature.appearance.LocalAppearance
import ink.kuke.chat.feature.groupplus.CrownMark
import ink.kuke.chat.feature.shop.AvatarFrame
import ink.kuke.chat.feature.shop.frameDecor
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** Fallback disc colours, picked by the avatar's seed. */
private val AvatarTints = listOf(
    Color(0xFF1F6BFF), Color(0xFF12B886), Color(0xFFF06595), Color(0xFFF76707),
    Color(0xFF7950F2), Color(0xFF0C8599), Color(0xFF2B8A3E), Color(0xFFE8590C),
)

/**
 * A user's or a chat's picture at [size]: the image at [url] over a coloured disc with the first
 * letter of [name] (shown while the image loads or when there is none). [seed] (usually the id)
 * picks the disc colour and offsets a [frame]'s animation. The shape follows the appearance
 * setting. A bot gets a small bot mark, a paid group tier ([plusTier]) a crown.
 */
@Composable
fun Avatar(
    url: String?,
    name: String?,
    seed: Long = 0L,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
    frame: AvatarFrame? = null,
    plusTier: String? = null,
    isBot: Boolean = false,
) {
    val colors = KcTheme.colors
    val rounded = LocalAppearance.current.avatarShape == AvatarShape.Rounded
    val shape = if (rounded) RoundedCornerShape(size * 0.28f) else CircleShape
    val tint = AvatarTints[Math.floorMod(if (seed != 0L) seed else name.hashCode().toLong(), AvatarTints.size.toLong()).toInt()]
    val framed = if (frame != null) modifier.size(size).frameDecor(frame, rounded, seed) else modifier.size(size)
    Box(framed) {
        Box(Modifier.size(size).clip(shape).background(tint), contentAlignment = Alignment.Center) {
            Text(
                name.orEmpty().trim().take(1).uppercase().ifEmpty { "?" },
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.W600,
            )
            val src = Endpoints.absolute(url)
            if (src != null) {
                AsyncImage(model = src, contentDescription = name, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
            }
        }
        if (isBot) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.4f).clip(CircleShape).background(colors.panel).border(1.dp, colors.border, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.bot, colors.accent, size = size * 0.28f)
            }
        }
        if (!plusTier.isNullOrBlank() && plusTier != "free") {
            Box(
                Modifier.align(Alignment.TopEnd).clip(CircleShape).background(colors.panel).padding(1.dp),
                contentAlignment = Alignment.Center,
            ) {
                CrownMark(colors.warn, size * 0.3f)
            }
        }
    }
}

/** A remote picture (a relative API path works too), cropped or fitted by [contentScale]. */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    AsyncImage(model = Endpoints.absolute(url), contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}
