/*
 * Loads the current user's outgoing friend requests, but only when viewing someone else's profile;
 * errors are swallowed.
 */
package ink.kuke.chat.feature.user

import ink.kuke.chat.feature.contacts.FriendRequest
import ink.kuke.chat.feature.contacts.SocialApi

/**
 * 本人发给对方的申请（仅非本人主页时拉）。失败视同无待处理，返回 null。
 */
internal class OutgoingRequestsLoader(
    private val isSelf: Boolean,
    private val social: SocialApi,
) {
    /**
     * A null result means either a self profile or a failed call, and callers cannot tell the two
     * apart.
     */
    suspend fun load(): List<FriendRequest>? =
        if (isSelf) null
        else runCatching { social.outgoingFriendRequests() }.getOrNull()
}
