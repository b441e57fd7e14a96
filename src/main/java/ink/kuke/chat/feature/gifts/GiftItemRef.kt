/*
 * Identifies an item by sku with its name and category; style and durationDays may be null.
 */
package ink.kuke.chat.feature.gifts

import kotlinx.serialization.json.JsonElement

data class GiftItemRef(val sku: String, val name: String, val category: String,
                       val style: JsonElement?, val durationDays: Int?)
