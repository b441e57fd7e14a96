/*
 * Pairs a skill key with a label and an ImageVector icon.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.ui.graphics.vector.ImageVector

data class SkillMeta(val key: String, val label: String, val icon: ImageVector)
