/*
 * Holds one gift's display data: tier, icon, name, count, sender and recipient.
 */
package ink.kuke.chat.feature.gifts

data class GiftEffect(val id: Long, val tier: Int, val icon: String, val name: String,
                      val count: Int, val fromName: String, val toName: String)
