package ink.kuke.chat.feature.space

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** One tile of the grid. */
internal class GridCell(
    val label: String,
    val icon: ImageVector,
    val badge: Int,
    val dot: Boolean,
    val tint: Color? = null,
    val onClick: () -> Unit,
)
