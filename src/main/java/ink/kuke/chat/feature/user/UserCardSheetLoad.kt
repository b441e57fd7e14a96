/*
 * Loads a user's card data in order: the profile, then the like state for other users, then group
 * membership when a group conversation is given. Profile failures are caught and shown through
 * profileState. A likeState failure propagates to the caller, and a member failure is silently
 * dropped.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.Load

internal suspend fun userCardSheetLoad(
    isSelf: Boolean,
    api: UserApi,
    userId: Long,
    conversationId: Long?,
    isGroup: Boolean,
    profileState: MutableState<Load<Profile>>,
    profileCache: CacheSlot<Profile>,
    likeState: MutableState<LikeState?>,
    memberState: MutableState<GroupMember?>,
) {
    // The loading state is shown only on first load, so a refresh keeps the current profile on
    // screen.
    if (profileState.value !is Load.Ready) {
        profileState.value = Load.Loading
    }
    runCatching { api.profile(userId) }
        .onSuccess {
            profileState.value = Load.Ready(it)
            profileCache.put(it)
        }
        .onFailure {
            // A profile that is already shown stays visible when a refresh fails
            if (profileState.value !is Load.Ready) {
                profileState.value = Load.Failed(userMessage(it))
            }
        }
    if (!isSelf) {
        likeState.value = api.likeState(userId)
    }
    if (conversationId == null || !isGroup) {
        return
    }
    runCatching { api.member(conversationId, userId) }
        .onSuccess { memberState.value = it }
}
