/*
 * Display data for one notification group: key, label, icon, tint, hint text and the text shown
 * when the group is empty.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NotifyGroup(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val hint: String,
    val empty: String,
)
