package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

/** One ornament glyph as laid out on a frame: position, size, rotation and whether it is mirrored. */
class FramePiece(
    val key: String,
    val color: Color,
    val animated: Boolean,
    val back: Boolean,
    val x: Float,
    val y: Float,
    val size: Float,
    val turn: Float,
    val mirror: Boolean,
)
