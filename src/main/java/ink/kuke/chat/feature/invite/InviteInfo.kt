package ink.kuke.chat.feature.invite

/**
 * Internal, so InviteScreen in this package can build and read it.
 */
internal class InviteInfo(
    val isGroup: Boolean,
    val targetId: Long,
    val title: String,
    val avatarUrl: String?,
    val subtitle: String,
    val description: String?,
    val alreadyJoined: Boolean,
    val alreadyFriends: Boolean,
)
