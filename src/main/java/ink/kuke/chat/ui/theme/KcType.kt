package ink.kuke.chat.ui.theme

import androidx.compose.ui.text.TextStyle

/** Type ramp. */
data class KcType(
    val display: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val rowTitle: TextStyle,
    val secondary: TextStyle,
    val caption: TextStyle,
    val group: TextStyle,
    val number: TextStyle,
    /** Heading of a section inside a page. */
    val section: TextStyle,
)
