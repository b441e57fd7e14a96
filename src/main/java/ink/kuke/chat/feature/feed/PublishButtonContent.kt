/*
 * Renders the top-bar publish button as a rounded text chip whose label follows publishingState
 * and whose colors follow canPublish. Tapping runs composePostScreenPublish with the draft text,
 * images, upload map and the shared MutableState holders. That routine can then update the
 * publishing, error, progress and published flags that this button and other composables read.
 */
package ink.kuke.chat.feature.feed

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope

/** 顶栏发布按钮：发布中显示“发布中”，不可发布时置灰 */
@Composable
internal fun RowScope.PublishButtonContent(
    type: KcType,
    canPublish: Boolean,
    colors: KcColors,
    scope: CoroutineScope,
    uploaded: HashMap<Uri, String>,
    api: PostsApi,
    context: Context,
    text: String,
    visibilityState: MutableState<String>,
    userId: Long,
    nav: AppNav,
    publishingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    images: SnapshotStateList<Uri>,
    progressState: MutableState<String?>,
    friendsState: MutableState<List<User>>,
    publishedState: MutableState<Boolean>,
) {
    // Reading publishingState.value here makes the label recompose to "发布中" while publishing is
    // true.
    val label = if (publishingState.value) "发布中" else "发布"
    val textColor = if (canPublish) colors.onFill else colors.subtle
    val modifier = Modifier.padding(end = 12.dp)
    // The lambda is kept across recompositions and rebuilt only when a listed key changes. For
    // example, each edit to text yields a new lambda, so a tap publishes the current text.
    val publish: () -> Unit =
        remember(canPublish, scope, uploaded, api, context, text, visibilityState, userId, nav) {
            {
                composePostScreenPublish(
                    canPublish,
                    scope,
                    publishingState,
                    errorState,
                    images,
                    text,
                    api,
                    context,
                    userId,
                    nav,
                    uploaded,
                    progressState,
                    visibilityState,
                    friendsState,
                    publishedState,
                )
            }
        }
    // canPublish, the 0.94f value and publish are all handed to tap.
    val tapped = modifier.tap(canPublish, 0.94f, publish)
    // The single 16 value serves as both the corner radius and the horizontal padding in dp.
    val inset = 16f
    // Clip comes before background so the fill follows the rounded corners. Padding comes after
    // background so the fill also covers the padded area.
    Text(
        label,
        tapped.clip(RoundedCornerShape(inset.dp))
            .background(if (canPublish) colors.fill else colors.panelMuted)
            .padding(horizontal = inset.dp, vertical = 7.dp),
        textColor,
        style = type.rowTitle,
    )
}
