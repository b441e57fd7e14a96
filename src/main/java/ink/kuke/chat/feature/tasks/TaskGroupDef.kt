/*
 * Group id with a display name that decodes as empty when absent.
 */
package ink.kuke.chat.feature.tasks

import kotlinx.serialization.Serializable

@Serializable
data class TaskGroupDef(val id: Long, val name: String = "")
