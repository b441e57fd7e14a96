/*
 * Holds one group from the home list, decoded with kotlinx.serialization from snake_case JSON
 * keys, with defaults for absent keys; derived getters give the shown name, whether joining needs
 * a request, and the action label.
 */
package ink.kuke.chat.feature.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeGroup(
    val id: Long,
    val title: String? = null,
    @SerialName("display_title") val displayTitle: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val description: String? = null,
    val announcement: String? = null,
    @SerialName("join_mode") val joinMode: String = "open",
    @SerialName("auto_approve") val autoApprove: Boolean = false,
    @SerialName("join_question") val joinQuestion: String? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    val joined: Boolean = false,
    @SerialName("join_request_status") val joinRequestStatus: String? = null,
    @SerialName("recent_message_count") val recentMessageCount: Int = 0,
    @SerialName("heat_score") val heatScore: Int = 0,
) {
    /**
     * Blank titles count as missing, so id 5 with empty titles gives "群聊 5".
     */
    val name: String get() = displayTitle?.takeIf { it.isNotBlank() }
        ?: title?.takeIf { it.isNotBlank() }
        ?: "群聊 $id"

    /**
     * autoApprove overrides both request modes.
     */
    val needsRequest: Boolean get() = (joinMode == "approval" || joinMode == "question") && !autoApprove

    /**
     * Checks run in order, so joined beats a pending request, which beats request mode.
     */
    val actionLabel: String get() = when {
        joined -> "进入群聊"
        joinRequestStatus == "pending" -> "等待审核"
        needsRequest -> "申请加入"
        else -> "加入群聊"
    }
}
