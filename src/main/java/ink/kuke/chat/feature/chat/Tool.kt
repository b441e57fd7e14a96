/*
 * One tool entry: a key, a display label, an icon and its tint colour.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private class Tool(
  val key: String,
  val label: String,
  val icon: ImageVector,
  val color: Color,
)
