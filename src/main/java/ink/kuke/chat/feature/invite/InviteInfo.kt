package ink.kuke.chat.feature.invite

/**
 * File-private, so only declarations in this file can construct or reference it.
 */
private class InviteInfo(
    val isGroup: Boolean,
    val targetId: Long,
    val title: String,
    val avatarUrl: String?,
    val subtitle: String,
    val description: String?,
    val alreadyJoined: Boolean,
    val alreadyFriends: Boolean,
)
