/*
 * Renders the editor's top-bar publish or save button and runs the submission it triggers. The
 * composable picks a label from busy and editing, then hands all form state to submit, which reads
 * it once into an AnnouncementDraft. The shared busy flag is set before the request starts and
 * cleared after success or failure. The editing flag alone chooses between update and create.
 */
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
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.ui.shell.AppNav
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Busy is checked first, so while a request runs the label shows the busy form whatever
    // canSubmit is.
    val label = when {
        busy.value -> if (editing) "保存中…" else "发布中…"
        editing -> "保存"
        else -> "发布"
    }
    // The button is disabled when canSubmit is false, and submit checks canSubmit again, so a
    // click with a stale value still does nothing.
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

/**
 * Publishes or saves the announcement from the given form state, as the editor's own submit does:
 * nothing happens while it cannot be submitted or is already busy; success refreshes the
 * conversations and leaves the page, failure shows the error.
 */
internal fun submit(
    canSubmit: Boolean,
    images: SnapshotStateList<EditImage>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    pinned: MutableState<Boolean>,
    popup: MutableState<Boolean>,
    requireConfirm: MutableState<Boolean>,
    sendToNewMembers: MutableState<Boolean>,
    guideNickname: MutableState<Boolean>,
    editing: Boolean,
    api: GroupAnnouncementApi,
    conversationId: Long,
    announcementId: Long,
    graph: AppGraph,
    context: Context,
    nav: AppNav,
) {
    // Guards against double submission: a second click before the coroutine clears busy returns
    // here.
    if (!canSubmit || busy.value) return
    // Set synchronously before launching, so the guard already holds if a second click arrives
    // before the coroutine starts.
    busy.value = true
    // Slots still uploading have no url and are left out.
    val draft = AnnouncementDraft(
        text.value, images.mapNotNull { it.url }, pinned.value, popup.value,
        requireConfirm.value, sendToNewMembers.value, guideNickname.value,
    )
    scope.launch {
        // runCatching routes any thrown error to the failure branch, so execution always reaches
        // the busy reset below.
        runCatching {
            if (editing) api.update(conversationId, announcementId, draft) else api.create(conversationId, draft)
        }.onSuccess {
            graph.conversations.refreshSoon(0L)
            toast(context, if (editing) "公告已更新" else "公告已发布")
            // Only success leaves the page; on failure the editor stays open with its form state
            // unchanged.
            nav.back()
        }.onFailure { toast(context, userMessage(it)) }
        // Runs after either branch; after a failure this re-enables submitting.
        busy.value = false
    }
}
