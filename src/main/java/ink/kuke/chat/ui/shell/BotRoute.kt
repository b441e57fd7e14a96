/*
 * Serializable key for a single bot; two keys are equal exactly when their botId values match.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class BotRoute(val botId: Long)
