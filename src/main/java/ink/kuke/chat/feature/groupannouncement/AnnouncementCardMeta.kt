/*
 * Immutable value holder for one announcement card: its id, action, summary, image links, author
 * and the confirm and deleted flags.
 */
package ink.kuke.chat.feature.groupannouncement

data class AnnouncementCardMeta(
    val announcementId: Long,
    val action: String,
    val summary: String,
    val imageUrl: String?,
    val imageThumbnailUrl: String?,
    val imageCount: Int,
    val authorId: Long?,
    val authorName: String,
    val requireConfirm: Boolean,
    val deleted: Boolean,
)
