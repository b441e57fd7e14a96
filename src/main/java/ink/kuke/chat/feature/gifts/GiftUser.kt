/*
 * A gift participant: id, name, optional avatar URL and charm, birthday flag.
 */
package ink.kuke.chat.feature.gifts

data class GiftUser(val id: Long, val name: String, val avatarUrl: String?, val charm: Int?, val birthday: Boolean)
