/*
 * Bundles an icon, label and value text, with off defaulting to false.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.ui.graphics.vector.ImageVector

data class PlusPerk(val icon: ImageVector, val label: String, val value: String, val off: Boolean = false)
