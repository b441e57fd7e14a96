/*
 * Renders one comment in the jury hall discussion and provides small read and write helpers over
 * Compose state holders. HallCommentRow only draws: it picks the header, body and actions from the
 * comment's fields and hands every tap back through its three callbacks, so any state change is
 * left to the caller. deletePost and the scope-taking deleteHallComment first write a state holder
 * to close a prompt, then launch the matching deletion in the given coroutine scope. The other
 * private helpers each read or assign one holder's value and hold no logic of their own.
 */
package ink.kuke.chat.feature.jury

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading through a helper is the same as reading .value directly, so a read made during
 * composition is still tracked and triggers recomposition when the value changes.
 */
private fun readPost(state: MutableState<HallPost>): HallPost = state.value

private fun readComments(state: MutableState<List<HallComment>>): List<HallComment> = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readComment(state: MutableState<HallComment?>): HallComment? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning a new value makes Compose recompose whatever read this flag.
 */
private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Uses intValue, so the count stays a primitive Int with no boxing.
 */
private fun readCount(state: MutableIntState): Int = state.intValue

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readComment2(state: MutableState<HallComment?>): HallComment? = state.value

private fun readTriple(state: MutableState<Triple<String, Long, String>>): Triple<String, Long, String> = state.value

// Closes the confirmation flag, then deletes the post in the background.
internal fun deletePost(scope: CoroutineScope, confirming: MutableState<Boolean>, ctx: JuryCtx, post: HallPost, view: View, notice: MutableState<String?>) {
    // The flag is cleared before the launch, so the confirmation closes at once. The delete runs
    // later and is not awaited here.
    setConfirming(confirming, false)
    scope.launch { deleteHallPost(ctx, post, view, notice) }
}

// Clears the pending comment, then deletes it in the background.
internal fun deleteHallComment(scope: CoroutineScope, pending: MutableState<HallComment?>, ctx: JuryCtx, comment: HallComment, comments: MutableIntState, notice: MutableState<String?>) {
    // Same order as above: the pending comment is cleared first, so the prompt closes before the
    // delete starts.
    setPendingComment(pending, null)
    // This calls the four-argument deleteHallComment overload, which updates the comment count and
    // the notice rather than the pending prompt.
    scope.launch { deleteHallComment(ctx, comment, comments, notice) }
}

@Composable
internal fun HallCommentRow(comment: HallComment, nested: Boolean, canReply: Boolean, onReply: (HallComment) -> Unit, onDelete: (HallComment) -> Unit, onReport: (HallComment) -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    // The start padding comes before clip and background, so a nested row's rounded panel begins
    // 24dp in. The final 12dp padding sits inside the panel around the text.
    Column(
        modifier = Modifier
            .padding(start = if (nested) 24.dp else 0.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (nested) c.panelMuted else c.panel)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The header joins the author's display name or a fixed fallback label, an own-comment
        // marker, an optional tier label and the date. For example, with no author, mine set and
        // no tier, it shows the fallback label, the marker, " · " and the date text.
        Text("${comment.author?.displayName ?: "委员"}${if (comment.mine) "（我）" else ""}${comment.authorTier?.let { " · ${tierLabel(it)}" } ?: ""} · ${dateTimeText(comment.createdAt)}", color = c.muted, style = t.caption)
        // The "deleted" and "hidden" states show only a fixed notice with no action row, so those
        // comments can't be replied to, deleted or reported here.
        when (comment.state) {
            "deleted" -> Text("这条评论已删除", color = c.subtle, style = t.secondary)
            "hidden" -> Text("这条评论被多人举报后折叠，等待管理员处理", color = c.subtle, style = t.secondary)
            else -> {
                // The reply prefix appears only when replyTo is set. Null content becomes an empty
                // string instead of the text "null".
                Text((comment.replyTo?.let { "回复 @${it.displayName}：" } ?: "") + comment.content.orEmpty(), color = c.text, style = t.body)
                Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (canReply) Text("回复", color = c.muted, style = t.caption, modifier = Modifier.clickable { onReply(comment) })
                    // The branches are checked in order, so exactly one action is shown. An own
                    // comment always gets delete, even if reported; otherwise a reported comment
                    // gets a label that can't be tapped, and any other comment gets the report
                    // link.
                    if (comment.mine) {
                        Text("删除", color = c.danger, style = t.caption, modifier = Modifier.clickable { onDelete(comment) })
                    } else if (comment.reported) {
                        Text("已举报", color = c.subtle, style = t.caption)
                    } else {
                        Text("举报", color = c.muted, style = t.caption, modifier = Modifier.clickable { onReport(comment) })
                    }
                }
            }
        }
    }
}

// Helpers that write a value into a Compose state holder for the jury hall screens.

// ── 列表页 ───────────────────────────────────────────────

private fun setPosts(state: MutableState<List<HallPost>>, list: List<HallPost>) { state.value = list }
private fun setQueryText(state: MutableState<String>, s: String) { state.value = s }
private fun setPageIndex(state: MutableIntState, i: Int) { state.intValue = i }

// ── 发帖页 ───────────────────────────────────────────────

private fun setEditorTitle(state: MutableState<String>, s: String) { state.value = s }
private fun setEditorBody(state: MutableState<String>, s: String) { state.value = s }
private fun setEditorExtra(state: MutableState<String>, s: String) { state.value = s }
private fun setEditorMessage(state: MutableState<String>, s: String) { state.value = s }

// ── 举报页 ───────────────────────────────────────────────

private fun setReportReason(state: MutableState<String>, s: String) { state.value = s }
private fun setReportDetail(state: MutableState<String>, s: String) { state.value = s }
private fun setReportNote(state: MutableState<String>, s: String) { state.value = s }

// ── 详情页 ────────────────────────────────────────────

private fun setComments(state: MutableState<List<HallComment>>, list: List<HallComment>) { state.value = list }
private fun setReplyText(state: MutableState<String>, s: String) { state.value = s }

private fun setEditText(state: MutableState<String>, s: String) { state.value = s }

/**
 * Passing null clears the pending comment. The scope-taking deleteHallComment does this to close
 * its prompt.
 */
private fun setPendingComment(state: MutableState<HallComment?>, comment: HallComment?) { state.value = comment }

private fun setEditingId(state: MutableIntState, i: Int) { state.intValue = i }
private fun setEditingScope(state: MutableState<String>, s: String) { state.value = s }
/**
 * null clears the report target. The three parts of the Triple are stored as given, with no
 * checks.
 */
private fun setReportTarget(state: MutableState<Triple<String, Long, String>?>, target: Triple<String, Long, String>?) { state.value = target }
private fun setSelectedComment(state: MutableState<HallComment?>, comment: HallComment?) { state.value = comment }

/**
 * A null post is accepted and stored as it is.
 */
private fun setPost(state: MutableState<HallPost?>, post: HallPost?) { state.value = post }
