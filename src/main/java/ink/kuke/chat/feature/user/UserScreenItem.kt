/*
 * Renders a panel holding one row of four equal-width action tiles for a user's profile: add
 * friend or view bot, poke, gift and report. The screen that builds this class owns the
 * MutableState flags passed in. The tiles read isFriend, isPending and busy to pick the friend
 * tile's label and whether it is enabled. They write isPending, busy, showGift and showReport so
 * that the screen recomposes or shows its dialogs. Network calls run in the supplied
 * CoroutineScope, and their outcomes are reported through ToastState.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row of actions on a user's profile: add friend (or view bot), poke, send gift and report.
private class UserScreenItem(
    private val colors: KcColors,
    private val profile: Profile,
    private val openBot: (Long) -> Unit,
    private val userId: Long,
    private val scope: CoroutineScope,
    private val social: SocialApi,
    private val toast: ToastState,
    private val api: UserApi,
    private val graph: AppGraph,
    private val isFriend: MutableState<Boolean>,
    private val isPending: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val showGift: MutableState<Boolean>,
    private val showReport: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The two padding calls stack: 12dp goes on the left and right, then 12dp more below, with
        // no top padding.
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.panel)
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Bot profiles replace the friend tile with one that passes userId to openBot, and
                // this branch reads no friend state.
                if (profile.isBot) {
                    ActionTile(KcIcons.bot, "查看机器人", Modifier.weight(1f)) {
                        openBot(userId)
                    }
                } else {
                    // Friend status outranks a pending request, so if both flags are true the
                    // label still reads 已是好友.
                    val label = if (isFriend.value) "已是好友"
                    else if (isPending.value) "已申请"
                    else "加好友"
                    // Once isPending turns true after a successful request, the tile stays
                    // disabled for as long as that state holds.
                    ActionTile(
                        KcIcons.userPlus,
                        label,
                        Modifier.weight(1f),
                        enabled = !isFriend.value && !isPending.value && !busy.value
                    ) {
                        // isPending is set only after requestFriend returns; busy keeps the tile
                        // disabled until then. If the call throws, isPending stays false and no
                        // toast is shown.
                        if (busy.value) return@ActionTile
                        // Setting busy before launching means a second tap hits the guard above
                        // instead of sending a duplicate request.
                        busy.value = true
                        scope.launch {
                            try {
                                social.sendFriendRequest(userId)
                                isPending.value = true
                                toast.show("已发送好友申请")
                            } finally {
                                // Clearing busy in finally re-enables the tile after a failed
                                // request, while a successful one stays disabled through
                                // isPending.
                                busy.value = false
                            }
                        }
                    }
                }
                // openChat also receives the shared busy flag, and the poke runs only once
                // openChat hands a chatId to the callback.
                ActionTile(KcIcons.poke, "戳一戳", Modifier.weight(1f)) {
                    // Open (or create) the chat first, then poke inside it.
                    openChat(scope, busy, social, userId, toast) { chatId ->
                        scope.launch {
                            // The toast is shown only if poke returns normally.
                            api.poke(chatId, userId)
                            toast.show("你戳了戳 ${profile.displayName}")
                        }
                    }
                }
                // Gift handling is left to openGift, which gets the shared showGift flag and the
                // profile along with toast, scope and graph.
                ActionTile(KcIcons.gift, "送礼物", Modifier.weight(1f)) {
                    openGift(toast, scope, graph, showGift, profile)
                }
                // Report only sets showReport to true, and colors.danger is passed positionally to
                // ActionTile.
                ActionTile(KcIcons.flag, "举报", Modifier.weight(1f), colors.danger) {
                    showReport.value = true
                }
            }
        }
    }
}
