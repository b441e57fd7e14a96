/*
 * Serializable page of PurchaseRecord items plus an integer total; missing fields decode as an
 * empty list and zero.
 */
package ink.kuke.chat.feature.shop

import kotlinx.serialization.Serializable

@Serializable
data class PurchasePage(
    val items: List<PurchaseRecord> = emptyList(),
    val total: Int = 0,
)
