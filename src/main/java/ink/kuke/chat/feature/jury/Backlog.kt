/*
 * Serializable pair of integer counts, jury and panel, each zero when missing.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class Backlog(val jury: Int = 0, val panel: Int = 0)
