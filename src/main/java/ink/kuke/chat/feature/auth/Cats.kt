/*
 * Holds one shared Cat per block category, built once in this object and reused wherever the
 * category is referenced.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Color

/** Block categories (fill + stroke pairs). */
internal object Cats {
    /**
     * Categories built from two colours take the Cat defaults: drop colours equal fill and stroke,
     * input stroke equals stroke, ext false.
     */
    val motion = Cat(Color(0xFF4C97FF), Color(0xFF3373CC))
    val looks = Cat(Color(0xFF9966FF), Color(0xFF774DCB))
    val events = Cat(Color(0xFFFFBF00), Color(0xFFCC9900))
    val control = Cat(Color(0xFFFFAB19), Color(0xFFCF8B17))
    val operators = Cat(Color(0xFF59C059), Color(0xFF389438))
    val variables = Cat(Color(0xFFFF8C1A), Color(0xFFDB6E00))
    val custom = Cat(Color(0xFFFF6680), Color(0xFFFF3355))
    val pen = Cat(Color(0xFF0FBD8C), Color(0xFF0B8E69))
    // Kuke: own drop colours, no input stroke, ext palette.
    val kuke = Cat(Color(0xFF27272A), Color(0xFF171717), Color(0xFF18181B), Color(0xFF171717), null, true)
}
