package ink.kuke.chat.feature.auth

import androidx.compose.ui.text.TextLayoutResult

/** A measured child element; x is assigned after construction. */
internal class Kid(val type: KidType, val w: Float, val h: Float, val label: TextLayoutResult? = null, val text: String = "", val sub: BlockLayout? = null) { var x = 0f; val isLabel get() = type == KidType.Label; val isIcon get() = type == KidType.Flag || type == KidType.Icon }
