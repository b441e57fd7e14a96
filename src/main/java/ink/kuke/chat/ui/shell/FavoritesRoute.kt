/*
 * Serializable data object with no fields; data object gives it name-based toString and equality.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object FavoritesRoute
