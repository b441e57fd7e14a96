package ink.kuke.chat.feature.groupannouncement

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.ui.shell.AppNav
import kotlinx.coroutines.CoroutineScope

/** The publish/save action in the editor top bar; the label switches to a busy form while submitting. */
@Composable
internal fun RowScope.AnnouncementEditorActions(
    editing: Boolean,
    canSubmit: Boolean,
    scope: CoroutineScope,
    api: GroupAnnouncementApi,
    conversationId: Long,
    announcementId: Long,
    graph: AppGraph,
    context: Context,
    nav: AppNav,
    busy: MutableState<Boolean>,
    images: SnapshotStateList<EditImage>,
    text: MutableState<String>,
    pinned: MutableState<Boolean>,
    popup: MutableState<Boolean>,
    requireConfirm: MutableState<Boolean>,
    sendToNewMembers: MutableState<Boolean>,
    guideNickname: MutableState<Boolean>,
) {
    // Busy is checked first, so while submitting the busy text wins over the save/publish choice;
    // editing only picks between the two wordings.
    val label = when {
        busy.value -> if (editing) "保存中…" else "发布中…"
        editing -> "保存"
        else -> "发布"
    }
    // The state holders themselves are handed over, not their values, so a tap reads whatever is
    // current then rather than at composition. The button stays disabled while canSubmit is false.
    PlusButton(
        text = label,
        onClick = {
            submit(
                canSubmit,
                images,
                scope,
                busy,
                text,
                pinned,
                popup,
                requireConfirm,
                sendToNewMembers,
                guideNickname,
                editing,
                api,
                conversationId,
                announcementId,
                graph,
                context,
                nav,
            )
        },
        modifier = Modifier.padding(end = 10.dp),
        enabled = canSubmit,
        height = 34.dp,
    )
}
