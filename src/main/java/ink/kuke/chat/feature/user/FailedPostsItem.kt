/*
 * Adds one list row that shows the message of a failed posts load beside a retry button. Pressing
 * retry launches loadPosts in the given scope and passes it the api, the user id, the shared
 * postsState and the toast, so this item keeps no state of its own.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SmallButton
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.failedPostsItem(
    list: Load<List<ProfilePost>>,
    type: KcType,
    colors: KcColors,
    scope: CoroutineScope,
    api: UserApi,
    userId: Long,
    toast: ToastState,
    postsState: MutableState<Load<List<ProfilePost>>>,
) {
    item {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cast throws if list is not Load.Failed, so callers must add this item only in
            // that state.
            Text(
                (list as Load.Failed).message,
                modifier = Modifier.weight(1f),
                color = colors.muted,
                style = type.secondary,
            )

            SmallButton(
                label = "重试",
                onClick = {
                    scope.launch {
                        loadPosts(api, userId, postsState, toast)
                    }
                },
            )
        }
    }
}
