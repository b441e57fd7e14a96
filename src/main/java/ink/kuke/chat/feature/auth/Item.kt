package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult

/** A positioned text or shape element inside a block. */
data class Item(val kind: ItemKind, val x: Float, val y: Float, val w: Float = 0f, val h: Float = 0f, val fill: Color = Color.Unspecified, val stroke: Color? = null, val text: String = "", val layout: TextLayoutResult? = null, val tinted: Boolean = false)
