package ink.kuke.chat.feature.shop

/** One glyph: ordered layers, bottom to top. */
class Glyph(val layers: List<GlyphLayer>)
