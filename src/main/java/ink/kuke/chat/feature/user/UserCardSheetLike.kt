/*
 * Sends a like for userId, stores the returned state, then bumps a counter; if api.like throws,
 * neither state changes.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun userCardSheetLike(
    api: UserApi,
    userId: Long,
    likeState: MutableState<LikeState?>,
    pulseState: MutableIntState,
) {
    likeState.value = api.like(userId)
    // Bumping the counter triggers the like animation
    pulseState.intValue = pulseState.intValue + 1
}
