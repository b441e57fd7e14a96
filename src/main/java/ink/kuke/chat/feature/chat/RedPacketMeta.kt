/*
 * Describes a red packet; setting targetUserId makes it exclusive to one user.
 */
package ink.kuke.chat.feature.chat

data class RedPacketMeta(
    val id: Long,
    val kind: String,
    val greeting: String,
    val count: Int,
    val chainText: String? = null,
    val targetUserId: Long? = null,
    val targetName: String? = null,
    val voice: Boolean = false,
    val voiceText: String? = null,
) {
    val exclusive: Boolean get() = targetUserId != null
    /**
     * True only when the packet targets someone else; a null myId counts as someone else.
     */
    fun forOthers(myId: Long?): Boolean = targetUserId != null && targetUserId != myId
}
