/*
 * Adapts a profile into a lazy-list item by passing its id, name, avatar, bot flag and self flag
 * to GiftWallSection. The section's gift callback is wired to openGift with the shared toast,
 * scope and showGift state.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.feature.gifts.GiftWallSection

import kotlinx.coroutines.CoroutineScope

/**
 * Gift wall for [profile]; its gift entry opens the gift flow.
 */
internal class GiftWallItem(
    private val graph: AppGraph,
    private val profile: Profile,
    private val isSelf: Boolean,
    private val toast: ToastState,
    private val scope: CoroutineScope,
    private val liveCharm: State<Map<Long, Int?>>,
    private val showGift: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading liveCharm.value during composition subscribes this item to that State, so a new
        // map recomposes the wall. An id that is missing from the map, or mapped to null, falls
        // back to profile.charm.
        GiftWallSection(
            graph = graph,
            userId = profile.id,
            displayName = profile.displayName,
            avatarUrl = profile.avatarUrl,
            isSelf = isSelf,
            isBot = profile.isBot,
            // Prefer the live charm value over the one loaded with the profile.
            charm = liveCharm.value[profile.id] ?: profile.charm,
            onGift = { openGift(toast, scope, graph, showGift, profile) }
        )
    }
}
