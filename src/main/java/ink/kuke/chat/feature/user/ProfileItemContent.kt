/*
 * Builds the top item of a lazy profile list. It reads the current post stats, the friend bond,
 * the friend flag and the charm value from shared state holders, then passes them to ProfileHeader
 * together with an action row. Because every holder's value is read inside invoke, a change to any
 * of them recomposes the header. The action row is a new ProfileActionsContent built from the same
 * navigation, scope, APIs and like state, so the header and its like button share one LikeState.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.feature.gifts.GiftCatalog
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors

import kotlinx.coroutines.CoroutineScope

/** profile item：资料头部 */
@Suppress("LongParameterList")
internal class ProfileItemContent(
    private val profile: Profile,
    private val isSelf: Boolean,
    private val stats: MutableState<PostStats?>,
    private val bonds: State<Map<Long, FriendBond>>,
    private val isFriend: MutableState<Boolean>,
    private val liveCharm: State<Map<Long, Int?>>,
    private val giftCatalog: State<GiftCatalog?>,
    private val nav: AppNav,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val social: SocialApi,
    private val userId: Long,
    private val toast: ToastState,
    private val api: UserApi,
    private val busy: MutableState<Boolean>,
    private val like: MutableState<LikeState?>,
    private val pulse: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        val postStats = stats.value
        val bond = bonds.value[profile.id]
        val friend = isFriend.value
        // A live charm entry for this profile wins over the profile's own charm, and both a
        // missing entry and a null entry fall back to it; for example, a map of {5: null} with id
        // 5 uses profile.charm.
        val liveCharmValue = liveCharm.value[profile.id] ?: profile.charm
        // 礼物功能开启且非机器人时才展示心意值
        val anchorCharm =
            liveCharmValue
                ?.takeIf { giftCatalog.value?.enabled == true && !profile.isBot }
                ?.let { shortCount(it) to (giftCatalog.value?.charmLabel ?: "心意值") }
        ProfileHeader(
            profile = profile,
            isSelf = isSelf,
            stats = postStats,
            bond = bond,
            showBadge = friend,
            extraStat = anchorCharm,
            actions = {
                ProfileActionsContent(
                    isSelf,
                    nav,
                    colors,
                    scope,
                    social,
                    userId,
                    toast,
                    api,
                    busy,
                    like,
                    pulse,
                ).invoke()
            },
        )
    }
}
