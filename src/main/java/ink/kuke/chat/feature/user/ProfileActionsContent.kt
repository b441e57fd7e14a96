/*
 * Renders the action row of a profile header as a callable composable object. When isSelf is true
 * it shows a single edit button that routes to the profile settings page. Otherwise it shows a
 * message button whose click hands busy and the navigation callback to openChat, plus a like
 * button shown only while like holds a non-null LikeState. The like click is split out into
 * onLikeClick, which shares the like and pulse holders with the composable that reads them.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.SmallButton
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 操作行：本人→编辑按钮；他人→发消息 + 赞TA */
@Suppress("LongParameterList")
internal class ProfileActionsContent(
    private val isSelf: Boolean,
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (isSelf) {
            SmallButton(
                "编辑资料",
                Modifier.width(104.dp),
                primary = true,
                onClick = { nav.go(SettingsPageRoute("profile")) },
            )
        } else {
            // The lambda given to openChat receives a cid and turns it into a ChatRoute; busy
            // travels with it so openChat can track the request in progress.
            SmallButton(
                label = "发消息",
                onClick = { openChat(scope, busy, social, userId, toast) { cid -> nav.go(ChatRoute(cid)) } },
                modifier =
                    Modifier
                        .width(88.dp)
                        .border(1.dp, colors.borderStrong, RoundedCornerShape(10.dp)),
            )
            // Reading like.value here subscribes this composition to the holder, so the like
            // button appears, disappears or relabels whenever the state is replaced.
            like.value?.let { state ->
                Spacer(Modifier.width(8.dp))
                // The label follows likedToday, but the button stays clickable even after a like,
                // leaving the permission check to onLikeClick.
                SmallButton(
                    label = if (state.likedToday) "已赞" else "赞 TA",
                    onClick = { onLikeClick(state, toast, scope, api, userId, like, pulse) },
                    primary = true,
                    modifier = Modifier.width(88.dp),
                )
            }
        }
    }
}

internal fun onLikeClick(
    state: LikeState,
    toast: ToastState,
    scope: CoroutineScope,
    api: UserApi,
    userId: Long,
    like: MutableState<LikeState?>,
    pulse: MutableIntState,
) {
    // canLike is checked first: when it is false no request is made and only the reason text is
    // toasted; when true, likeUser is launched in scope rather than run inside the click handler.
    when {
        !state.canLike -> toast.show(likeReasonText(state.reason))
        else -> scope.launch { likeUser(api, userId, like, pulse, toast) }
    }
}
