package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Color

/** Fill and stroke of a boolean slot in its off state. */
val BoolOffFill = Color(0xFFC3C7D0)
/**
 * The stroke is darker than the fill, so the slot outline stays visible.
 */
val BoolOffStroke = Color(0xFFA3A8B4)
