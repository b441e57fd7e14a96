package ink.kuke.chat.feature.groupannouncement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An image attached to an announcement, with an optional thumbnail. */
@Serializable
data class AnnouncementImage(
    val url: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
) {
    /** The thumbnail if it is set and not blank, otherwise [url]. */
    val preview: String get() = thumbnailUrl?.takeIf { it.isNotBlank() } ?: url
}
