/*
 * Renders the favorited messages as a list, narrowed by a filter to private or group
 * conversations. Each message sits in a rounded panel that names its source conversation, and
 * clicking it opens that chat. The conversations and the filter are read as Compose state, so
 * changing either one recomposes and filters the list again. When the filtered result is empty, a
 * single placeholder item is shown instead.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.feature.chat.ReadOnlyActions
import ink.kuke.chat.feature.chat.SnapshotMessageRow
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun FavoritesListContent(
    all: List<Message>,
    colors: KcColors,
    nav: AppNav,
    actions: ReadOnlyActions,
    type: KcType,
    conversations: State<List<Conversation>>,
    filter: MutableIntState,
) {
    // 按会话 id 建索引，用于筛选和显示来源名称。
    val convById = conversations.value.associateBy { it.id }
    // 筛选：1 = 仅私聊，2 = 仅群聊，其余显示全部。
    val favs = all.filter { m ->
        val conv = convById[m.conversationId]
        // A message whose conversation is missing from the index is kept only when the filter is
        // neither 1 nor 2; with filter 2, for example, such a message is dropped.
        when (filter.intValue) {
            1 -> conv != null && !conv.isGroup
            2 -> conv != null && conv.isGroup
            else -> true
        }
    }
    if (favs.isEmpty()) {
        // The placeholder also receives the unfiltered list, so it is shown both when there are no
        // favorites and when the filter hides every one of them.
        LazyColumn(Modifier.fillMaxSize()) { item { EmptyFavoritesItem(colors, all, type) } }
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Message ids are the item keys, so they must be unique within favs, since LazyColumn
            // rejects duplicate keys.
            items(items = favs, key = { m -> m.id }) { m ->
                val conv = convById[m.conversationId]
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.panel),
                ) {
                    // 会话不在目录中或没有名称时，以会话 id 作为来源。
                    val sourceText = "来自 ${conv?.name() ?: "会话 ${m.conversationId}"}"
                    // A click navigates to a ChatRoute built from both the conversation id and
                    // this message's id.
                    SnapshotMessageRow(
                        m,
                        actions,
                        note = sourceText,
                        onClick = { nav.go(ChatRoute(m.conversationId, m.id)) },
                    )
                }
            }
        }
    }
}
