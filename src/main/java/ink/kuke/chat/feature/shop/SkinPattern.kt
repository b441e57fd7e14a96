/*
 * Pattern overlay; readPattern clamps opacity 0–0.6, scale 0.5–2.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.ui.graphics.Color

class SkinPattern(
    /** 图案标识 */
    val key: String,
    val color: Color,
    val opacity: Float,
    val scale: Float,
)
