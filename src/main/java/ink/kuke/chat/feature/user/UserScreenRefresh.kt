/*
 * Reloads the user screen on request: userScreenRefresh launches refresh in the given scope, and
 * refresh raises the refreshing flag, runs loadAll with silent set to false, then lowers the flag.
 * Unlike the first load, the pass is visible through refreshing while it runs.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SocialApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads everything while [refreshing] is set. */
internal suspend fun CoroutineScope.refresh(
    refreshing: MutableState<Boolean>,
    profile: MutableState<Load<Profile>>,
    posts: MutableState<Load<List<ProfilePost>>>,
    api: UserApi,
    userId: Long,
    isSelf: Boolean,
    social: SocialApi,
    stats: MutableState<PostStats?>,
    like: MutableState<LikeState?>,
    isFriend: MutableState<Boolean>,
    isPending: MutableState<Boolean>,
    cache: CacheSlot<UserSnapshot>,
    profileCache: CacheSlot<Profile>,
) {
    // Set before loadAll, so anything bound to refreshing shows for the whole pass.
    refreshing.value = true
    loadAll(profile, posts, api, userId, isSelf, social, stats, like, isFriend, isPending, cache, profileCache, silent = false)
    // Not in a finally block, so if loadAll throws or the coroutine is cancelled, refreshing stays
    // true.
    refreshing.value = false
}

/** Starts [refresh] in [scope]; the click form of a reload. */
internal fun userScreenRefresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    profile: MutableState<Load<Profile>>,
    posts: MutableState<Load<List<ProfilePost>>>,
    api: UserApi,
    userId: Long,
    isSelf: Boolean,
    social: SocialApi,
    stats: MutableState<PostStats?>,
    like: MutableState<LikeState?>,
    isFriend: MutableState<Boolean>,
    isPending: MutableState<Boolean>,
    cache: CacheSlot<UserSnapshot>,
    profileCache: CacheSlot<Profile>,
) {
    // The Job is not kept, so overlapping calls each run a refresh, and the first to finish clears
    // the flag while others may still run.
    scope.launch { refresh(refreshing, profile, posts, api, userId, isSelf, social, stats, like, isFriend, isPending, cache, profileCache) }
}
