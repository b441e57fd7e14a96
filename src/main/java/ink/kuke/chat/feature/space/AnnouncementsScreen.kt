/*
 * Shows the announcement list and, once an item is picked, its detail on the same screen,
 * switching on a remembered id rather than a navigation route. The list is fetched through a
 * loader tied to the "announcements" slot of graph.screenCache, decoded item by item and sorted so
 * pinned entries lead. The detail re-reads its announcement from loader.data on every
 * recomposition, so reaction changes written with loader.mutate appear at once. The network
 * request for a reaction runs afterwards in reactToAnnouncement, which gets the reaction list from
 * before the change.
 */
package ink.kuke.chat.feature.space

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.chat.ReactionRecents
import ink.kuke.chat.feature.feed.asItems
import ink.kuke.chat.feature.settings.LoadBox
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastHost
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.feature.settings.rememberLoader
import ink.kuke.chat.feature.settings.rememberToast
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.RemoteImage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 官方公告：列表（置顶在前）与详情，详情里可以用表情回应。 */
@Composable
fun AnnouncementsScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    val type = KcTheme.type
    val toast = rememberToast()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the loader stays the same across recompositions instead of being rebuilt
    // whenever the selection changes.
    val loader = rememberLoader(Unit, slot = slot<List<Announcement>>(graph.screenCache, "announcements")) {
        // sortedByDescending on a Boolean puts pinned (true) before unpinned (false). The sort is
        // stable, so the server's order is kept inside each group.
        graph.api.get("/announcements").asItems()
            .map { kcJson.decodeFromJsonElement(Announcement.serializer(), it) }
            .sortedByDescending { it.pinned }
    }
    // Only the id is kept, not the object, so the detail always shows the latest copy from
    // loader.data. If that id is no longer in the list, selected is null and the list shows again.
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val selected = selectedId.value?.let { id -> loader.data?.firstOrNull { it.id == id } }
    // 详情页里返回先回到列表。
    BackHandler(enabled = selectedId.value != null) { selectedId.value = null }

    // The title falls back to 公告 on the list and when the selected title is blank. onBack behaves
    // like the BackHandler: on the detail it returns to the list, and only on the list does it
    // leave the screen.
    KcPage(
        title = selected?.title?.ifBlank { null } ?: "公告",
        onBack = { if (selectedId.value != null) selectedId.value = null else nav.back() },
    ) {
        Box(Modifier.fillMaxSize().background(colors.chat)) {
            if (selected != null) {
                // The scope comes from this screen, so going back to the list does not cancel a
                // reaction request that is still running.
                AnnouncementDetail(graph, selected, loader, toast, scope)
            } else {
                // The list is drawn only when nothing is selected. Tapping a row writes its id
                // into selectedId, which switches the Box to the detail branch on the next
                // recomposition.
                LoadBox(loader) { list -> AnnouncementListContent(list, colors, type, selectedId) }
            }
            // Placed last in the Box so toasts draw above both the list and the detail.
            ToastHost(toast)
        }
    }
}

/**
 * Detail page for a single announcement. a is the snapshot from this recomposition, and every
 * reaction toggle starts from a.reactions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnnouncementDetail(
    graph: AppGraph,
    a: Announcement,
    loader: Loader<List<Announcement>>,
    toast: ToastState,
    scope: CoroutineScope,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    // 已有的回应在前，再补上本机最近用过的表情。
    val recents = remember { ReactionRecents.read(context) }
    // Existing reactions come first, then up to 6 recents that have no reaction yet. Example:
    // reactions [👍, ❤] with recents [❤, 😂, 🎉] give chips [👍, ❤, 😂, 🎉].
    val chips = a.reactions.map { it.emoji } + recents.filter { e -> a.reactions.none { it.emoji == e } }.take(6)

    // Toggles one emoji for the current user: it builds the new reaction list locally, writes it
    // into the loader, then sends the request.
    fun react(emoji: String) {
        val before = a.reactions
        val mine = before.firstOrNull { it.emoji == emoji }
        // 先在本地切换，服务端的结果回来后再对齐。
        val next = when {
            // First reaction with this emoji: it is appended with count 1 and marked as mine.
            mine == null -> before + AnnReaction(emoji, 1, true)
            // Withdrawing: the count drops by one and entries that reach 0 are removed. Example: 😂
            // at count 1 goes away entirely, so its chip stays only if 😂 is among the recents.
            mine.reactedByMe -> before.map { if (it.emoji == emoji) it.copy(count = it.count - 1, reactedByMe = false) else it }
                .filter { it.count > 0 }
            else -> before.map { if (it.emoji == emoji) it.copy(count = it.count + 1, reactedByMe = true) else it }
        }
        // Only adding or joining a reaction records the emoji as recent. Withdrawing does not.
        if (mine?.reactedByMe != true) ReactionRecents.remember(context, emoji)
        // Only the announcement with a matching id is replaced, and every other entry in the
        // cached list is left as is.
        loader.mutate { list -> list.map { if (it.id == a.id) it.copy(reactions = next) else it } }
        // The local list already shows next. The request gets the emoji together with before, the
        // reactions from before the toggle.
        scope.launch { reactToAnnouncement(graph, a, emoji, loader, toast, scope, before) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(16.dp),
    ) {
        // The cover is drawn only for a non-blank URL, so null and empty both skip the 160dp image
        // block.
        if (!a.coverUrl.isNullOrBlank()) {
            RemoteImage(
                a.coverUrl,
                null,
                Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
        Text(
            a.title,
            Modifier.padding(top = 12.dp),
            color = colors.text,
            style = type.title,
            fontWeight = FontWeight.W600,
        )
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            a.author?.let { author ->
                Avatar(author.avatarUrl, author.displayName, author.id, 20.dp)
                Text(author.displayName, Modifier.padding(start = 6.dp, end = 8.dp), color = colors.muted, style = type.caption)
            }
            // dateLabel returns an empty string when createdAt cannot be parsed. In that case the
            // row shows only the author, or nothing.
            Text(dateLabel(a.createdAt), color = colors.subtle, style = type.caption)
        }
        Text(a.content, Modifier.padding(top = 14.dp), color = colors.text, style = type.body)
        FlowRow(
            Modifier.padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            chips.forEach { emoji ->
                val r = a.reactions.firstOrNull { it.emoji == emoji }
                // A chip is highlighted only when the current user reacted. Chips that come from
                // recents have no reaction entry, so they show the bare emoji with no count.
                val on = r?.reactedByMe == true
                Text(
                    if (r != null) "$emoji ${r.count}" else emoji,
                    Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .background(if (on) colors.accentSoft else colors.panel)
                        .clickable { react(emoji) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (on) colors.accent else colors.text,
                    style = type.secondary,
                )
            }
        }
    }
}
