package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke

/** One drawn path of a glyph; a null [stroke] means the path is filled. */
class GlyphLayer(
    val path: Path,
    val color: Color?,
    val alpha: Float,
    val stroke: Stroke?,
)
