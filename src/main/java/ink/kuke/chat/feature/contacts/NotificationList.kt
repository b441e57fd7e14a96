package ink.kuke.chat.feature.contacts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `GET /notifications` 的应答：统一通知列表与未读数。 */
@Serializable
data class NotificationList(
    val items: List<UnifiedNotification> = emptyList(),
    @SerialName("unread_count") val unreadCount: Int = 0,
)

/** 还在等待处理的好友申请或入群申请。 */
fun actionable(n: UnifiedNotification): Boolean =
    n.pending && (n.friendRequestId != null || n.groupJoinRequestId != null)
