package ink.kuke.chat.feature.shop

/** A repeating tile: [glyph] drawn in a [width] by [height] cell. */
class PatternTile(
    val width: Float,
    val height: Float,
    val glyph: Glyph,
)
