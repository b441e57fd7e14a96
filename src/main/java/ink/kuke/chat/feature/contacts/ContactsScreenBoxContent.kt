/*
 * Renders the contacts list inside the pull-to-refresh area as a composable function object that
 * takes a BoxScope. All data comes in through the constructor, either as plain snapshots or as
 * shared state holders. The selected tab decides which list is shown, and for the friends tab the
 * current Load state decides it further. The letter quick index and the LazyColumn share
 * listState. The index scrolls by absolute item position, so its offsets must match the order of
 * items emitted above the friend rows.
 */
package ink.kuke.chat.feature.contacts

import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.LocalBottomBarSpace
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 通讯录下拉刷新区的内容：顶部功能入口 → 待处理请求（有则显示）→ Tab（好友 / 群聊）→
 * 好友分组列表或群聊列表 → 页脚；好友 Tab 且未搜索时在右上角叠加字母快速索引。
 */
internal class ContactsScreenBoxContent(
    private val listState: LazyListState,
    private val pending: Int?,
    private val requestBadge: State<Int>,
    private val nav: AppNav,
    private val requests: State<List<UnifiedNotification>?>,
    private val social: SocialApi,
    private val toast: ToastState,
    private val friendTotal: Int?,
    private val tab: MutableIntState,
    private val groupTotal: Int?,
    private val type: KcType,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val friendsCache: CacheSlot<List<Friendship>>,
    private val graph: AppGraph,
    private val pendingCache: CacheSlot<Int>,
    private val rows: List<ContactRow>,
    private val keyword: String,
    private val view: View,
    private val groups: List<Conversation>,
    private val groupsKnown: Boolean,
    private val friends: MutableState<Load<List<Friendship>>>,
    private val menuUser: MutableState<User?>,
) : @Composable (BoxScope) -> Unit {
    /**
     * Draws into its own inner Box, so the Modifier.align used for the quick index aligns against
     * that Box.
     */
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Box(Modifier.fillMaxSize()) {
            // 列表底部让出底栏占用的高度，再多留 8dp。
            val bottomBarSpace = LocalBottomBarSpace.current
            // For example, with 56dp of bottom bar space the list gets 64dp of bottom padding.
            val bottomSpace = bottomBarSpace + 8.dp
            val contentPadding = PaddingValues(bottom = bottomSpace)
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = contentPadding) {
                // This item is always at position 0, and headOffset below counts it.
                item("entries") { ContactsActions(pending, nav, requestBadge) }
                // 待处理请求项：仅在有未决请求时出现。
                val reqs = requests.value?.takeIf { it.isNotEmpty() }
                // Each item carries a fixed string key, so Compose keeps item state stable when
                // the requests item appears or disappears.
                if (reqs != null) item("requests") { RequestsContent(reqs, social, nav, toast) }
                item("tabs") { TabsContent(friendTotal, tab, groupTotal) }
                // A value of 0 shows friends, and any other value falls through to the groups
                // branch.
                when (tab.intValue) {
                    0 -> when (val f = friends.value) {
                        Load.Loading -> item("loading") { LoadingContent(type, colors) }
                        is Load.Failed -> item("failed") { LoadFailedItem(f, type, colors, scope, social, friendsCache, graph, pendingCache, friends)(this) }
                        is Load.Ready -> if (rows.isEmpty()) item("empty") { EmptyResultItem(keyword, type, colors, nav)(this) } else {
                            // key 以前缀区分表头（h + 字母）与好友（u + 用户 id）。
                            items(rows.size, key = {
                                when (val row = rows[it]) {
                                    is ContactRow.Header -> "h" + row.letter
                                    is ContactRow.Person -> "u" + row.user.id
                                }
                            }) { index ->
                                PersonRowItem(rows[index], type, colors, nav, view) {
                                    // Stores the user the row passes back into menuUser, so
                                    // whoever reads that state can act on the chosen person.
                                    menuUser.value = it
                                }
                            }
                        }
                    }
                    // 群聊列表：列表为空且尚未确认取到群聊时显示加载中，否则为空态或列表。
                    else -> if (groups.isEmpty() && !groupsKnown) {
                        // Only while groupsKnown is false does an empty list mean "still loading"
                        // rather than "no groups".
                        item("g-loading") { GroupLoadingContent(type, colors) }
                    } else if (groups.isEmpty()) item("g-empty") { GroupEmptyContent(keyword, type, colors, nav) } else {
                        // key 用群 id 加前缀 g，与好友一侧的 key 不冲突。
                        conversationContent(groups, nav, type, colors)
                    }
                }
                // The footer comes after all rows, so it never shifts the quick-index positions.
                item("tail") { ContactsTailContent() }
            }
            // 快速索引：仅好友 Tab、未搜索且表头字母多于一个时显示。
            val letters = remember(rows) { rows.filterIsInstance<ContactRow.Header>().map { it.letter } }
            if (tab.intValue == 0 && keyword.isEmpty() && letters.size > 1) {
                // 字母 → 列表中的滚动位置（表头行下标 + 前置项数：功能入口、Tab，有请求时再加请求项）。
                val headOffset = if (requests.value.isNullOrEmpty()) 2 else 3
                val targets = remember(rows, headOffset) {
                    // LinkedHashMap keeps the letters in row order, and a repeated letter keeps
                    // the index of its last header.
                    val map = LinkedHashMap<Char, Int>()
                    rows.forEachIndexed { index, row ->
                        if (row is ContactRow.Header) map[row.letter] = index + headOffset
                    }
                    map
                }
                // A letter with no target is ignored. scrollToItem is a suspend call, so it is
                // launched in scope.
                QuickIndex(letters, Modifier.align(Alignment.TopEnd)) { letter ->
                    val index = targets[letter]
                    if (index != null) scope.launch { listState.scrollToItem(index) }
                }
            }
        }
    }

}
