/*
 * A data class holding a gift's key, name, icon, price and tier, compared by value.
 */
package ink.kuke.chat.feature.gifts

data class GiftRef(
    val key: String,
    val name: String,
    val icon: String,
    val price: Int,
    val tier: Int,
)
