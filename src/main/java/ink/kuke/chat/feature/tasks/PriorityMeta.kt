/*
 * Priority option pairing value, code and label with a display colour.
 */
package ink.kuke.chat.feature.tasks

import androidx.compose.ui.graphics.Color

data class PriorityMeta(val value: String, val code: String, val label: String, val color: Color)
