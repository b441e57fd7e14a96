package ink.kuke.chat.feature.jury

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
 * Null is stored as is and clears the pending comment.
 */
private fun setPendingComment(state: MutableState<HallComment?>, comment: HallComment?) { state.value = comment }

/**
 * Writes through intValue so the Int is kept unboxed; callers must hold a MutableIntState, not a
 * MutableState<Int>.
 */
private fun setEditingId(state: MutableIntState, i: Int) { state.intValue = i }
private fun setEditingScope(state: MutableState<String>, s: String) { state.value = s }
/**
 * Null clears the report target; otherwise the whole Triple replaces the old one in a single
 * write, so readers never see parts from two targets.
 */
private fun setReportTarget(state: MutableState<Triple<String, Long, String>?>, target: Triple<String, Long, String>?) { state.value = target }
private fun setSelectedComment(state: MutableState<HallComment?>, comment: HallComment?) { state.value = comment }

/**
 * Null is stored unchanged, so readers must handle a missing post.
 */
private fun setPost(state: MutableState<HallPost?>, post: HallPost?) { state.value = post }
