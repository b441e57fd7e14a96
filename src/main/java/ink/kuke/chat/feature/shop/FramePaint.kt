package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/** How a frame is painted: [fill] paints the ring, [glow] is its optional halo. */
class FramePaint(
    val fill: SkinFill,
    val glow: Pair<Color, Float>?,
)
