package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/** One ornament placed on a frame: which glyph, where, its colour and size, and whether it moves. */
internal class FrameOrnamentEntry(
    val key: String,
    val position: String,
    val color: Color,
    val size: Int,
    val animated: Boolean,
)
