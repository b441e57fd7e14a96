/*
 * Serializable shop category record whose three string fields default to empty.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.Serializable

@Serializable
data class ShopCategory(val key: String = "", val label: String = "", val slot: String = "")
