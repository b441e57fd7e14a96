/*
 * Holds one wearer's numeric id, display name and optional avatar URL.
 */
package ink.kuke.chat.feature.gifts

data class Wearer(val id: Long, val name: String, val avatarUrl: String?)
