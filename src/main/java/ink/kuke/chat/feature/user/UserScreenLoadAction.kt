/*
 * Wraps the first-load call as a no-argument function object, so a () -> Unit callback slot can
 * start userScreenLoad with the captured scope, states and caches.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SocialApi
import kotlinx.coroutines.CoroutineScope

/**
 * All arguments are kept as vals, so each invocation reuses the same state holders and caches.
 */
internal class UserScreenLoadAction(
    val scope: CoroutineScope,
    val profile: MutableState<Load<Profile>>,
    val posts: MutableState<Load<List<ProfilePost>>>,
    val api: UserApi,
    val userId: Long,
    val isSelf: Boolean,
    val social: SocialApi,
    val stats: MutableState<PostStats?>,
    val like: MutableState<LikeState?>,
    val isFriend: MutableState<Boolean>,
    val isPending: MutableState<Boolean>,
    val cache: CacheSlot<UserSnapshot>,
    val profileCache: CacheSlot<Profile>
) : () -> Unit {
    override fun invoke() {
        // userScreenLoad returns right after launching, while the load itself continues in scope.
        return userScreenLoad(
            scope,
            profile,
            posts,
            api,
            userId,
            isSelf,
            social,
            stats,
            like,
            isFriend,
            isPending,
            cache,
            profileCache,
        )
    }
}
