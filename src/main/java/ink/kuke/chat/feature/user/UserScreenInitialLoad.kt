/*
 * Runs the user screen's first load: userScreenLoad launches a coroutine in the given scope that
 * calls initialLoad, which hands every state holder and both cache slots to loadAll with silent
 * set to true. The caller gets control back before the load finishes.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SocialApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns Unit, so whatever the pass produces reaches callers only through the passed states and
 * cache slots, once loadAll returns.
 */
internal suspend fun CoroutineScope.initialLoad(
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
    // Same pass as refresh, but silent and without setting any refreshing flag.
    loadAll(profile, posts, api, userId, isSelf, social, stats, like, isFriend, isPending, cache, profileCache, silent = true)
}

/** Starts [initialLoad] in [scope]; the click form of the first load. */
internal fun userScreenLoad(
    scope: CoroutineScope,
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
    // Each call starts its own coroutine and the returned Job is dropped, so the load ends only
    // when it completes or scope is cancelled.
    scope.launch { initialLoad(profile, posts, api, userId, isSelf, social, stats, like, isFriend, isPending, cache, profileCache) }
}
