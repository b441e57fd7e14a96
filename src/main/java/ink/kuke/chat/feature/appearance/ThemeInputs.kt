package ink.kuke.chat.feature.appearance

import androidx.compose.ui.graphics.Color

/**
 * The variable inputs that change as the user customizes the app.
 */
data class ThemeInputs(
    val dark: Boolean,
    val accent: Color,
    val fontScale: Float,
)
