/*
 * Models one page of an announcement's confirmation list, read from snake_case JSON with totals
 * and limit/offset paging.
 */
package ink.kuke.chat.feature.groupannouncement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys still decode; status falls back to "confirmed" and limit to 50.
 */
@Serializable
data class ConfirmationPage(
    @SerialName("announcement_id") val announcementId: Long = 0,
    val status: String = "confirmed",
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("confirmed_count") val confirmedCount: Int = 0,
    @SerialName("unconfirmed_count") val unconfirmedCount: Int = 0,
    val items: List<ConfirmationItem> = emptyList(),
    val limit: Int = 50,
    val offset: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
)
