/*
 * Serializable holder of sku, name and category strings; any field absent from input decodes as
 * empty.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseItemRef(
    val sku: String = "",
    val name: String = "",
    val category: String = "",
)
