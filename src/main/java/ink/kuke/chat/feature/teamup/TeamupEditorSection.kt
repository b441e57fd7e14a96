/*
 * Renders the editor's list of representative CCW works, with an input row for adding more. Each
 * row shows a cover, a title chosen from the item's loading, failed or preview state, an optional
 * author, and a remove button. The add button goes through addWork, which checks the pasted text,
 * appends a new WorkItem and starts its preview fetch on the given scope. The works list, input
 * text and error message are caller-owned state that both functions read and change in place.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WorkRows(
    works: SnapshotStateList<WorkItem>,
    workInput: MutableState<String>,
    error: MutableState<String?>,
    colors: KcColors,
    type: KcType,
    scope: CoroutineScope,
    graph: AppGraph,
) {
    // Rows follow the list order, so a newly added item appears last, and removing an item
    // recomposes the list without it.
    works.forEach { item ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp)
                .clip(RoundedCornerShape(12.dp)).background(colors.panel).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(width = 72.dp, height = 48.dp)
                    .clip(RoundedCornerShape(8.dp)).background(colors.panelMuted)
            ) {
                // With no preview or no cover URL, the muted box stays as an empty placeholder of
                // the same size.
                item.preview?.coverUrl?.let { cover ->
                    AsyncImage(
                        model = Endpoints.absolute(cover),
                        contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // Loading is checked before failed, so an item flagged as both still shows the
                // loading text.
                val title = when {
                    item.loading -> "解析中…"
                    // For example, an oid of "abcdef1234" is shown as "abcdef12…" so the title
                    // still fits on one line.
                    item.failed -> "解析失败（${item.ref.oid.take(8)}…），保存时会忽略"
                    else -> item.preview?.title?.takeIf { it.isNotBlank() } ?: "CCW 作品"
                }
                Text(
                    title,
                    style = type.secondary,
                    color = if (item.failed) colors.danger else colors.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The author line is left out when the name is null or blank, so the title alone
                // takes the row.
                item.preview?.authorName?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = type.caption, color = colors.muted)
                }
            }
            // The tap removes this exact item from the shared list, whatever its loading state.
            Box(Modifier.size(32.dp).tap(scale = 0.9f) { works.remove(item) }, Alignment.Center) {
                KcIcon(KcIcons.close, tint = colors.muted, size = 18.dp)
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            TextBox(
                workInput.value, { workInput.value = it },
                "粘贴 ccw.site/detail/… 作品链接", 44,
            )
        }
        Text(
            "添加",
            Modifier.padding(start = 8.dp)
                .tap(scale = 0.95f) { addWork(works, workInput, error, scope, graph) }
                .clip(RoundedCornerShape(12.dp)).background(colors.fill)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            color = colors.onFill,
            style = type.rowTitle,
        )
    }
}

/** 解析输入里的 CCW 链接并加入作品位（去重 / ≤6），随后异步拉预览 */
private fun addWork(
    works: SnapshotStateList<WorkItem>,
    workInput: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    graph: AppGraph,
) {
    // Only the first CCW reference found in the input is used; any further links in the text are
    // ignored.
    val ref = extractCcwRefs(workInput.value, 1).firstOrNull()
    if (ref == null) { error.value = "请输入有效的 CCW 作品链接"; return }
    // The duplicate check runs before the size check, so a repeated link at six items only clears
    // the input and leaves any earlier error message showing.
    if (works.any { it.ref.oid == ref.oid }) { workInput.value = ""; return }
    if (works.size >= 6) { error.value = "最多添加 6 个代表作"; return }
    // The error is cleared only on the success path.
    error.value = null
    val item = WorkItem(ref)
    works.add(item)
    // Add first, then fetch, so the row shows its loading state while the preview is still on its
    // way.
    fetchPreview(scope, graph, item)
    workInput.value = ""
}
