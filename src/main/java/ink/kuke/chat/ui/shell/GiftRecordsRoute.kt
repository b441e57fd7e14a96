/*
 * Argument-free serializable singleton key; since it carries no state, one shared instance serves
 * everywhere.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object GiftRecordsRoute
