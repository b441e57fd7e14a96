package ink.kuke.chat.feature.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.groupplus.PlusButton
import ink.kuke.chat.feature.groupplus.PlusInk
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType

/**
 * List content of the share screen: preview, search, chosen targets, recent chats
 * (or a hint when there are none), friends when present, and a tail item.
 */
private fun LazyListScope.shareListContent(
    model: ShareModel,
    recent: List<ShareTarget>,
    friends: List<ShareTarget>,
    payload: SharePayload,
    query: String,
    type: KcType,
    ink: PlusInk,
    firstState: State<Boolean>,
    secondState: State<Boolean>,
) {
    // Fixed keys share one key space with the target keys below. Compose rejects duplicate keys,
    // so every target key must be unique across recent and friends and differ from these literals.
    item(key = "preview") { SharePreview(payload) }
    item(key = "search") { ShareSearch(model) }
    // Keyed separately so the chosen row can appear or vanish without resetting the state of the
    // rows around it.
    if (model.selected.isNotEmpty()) {
        item(key = "chosen") { ChosenTargets(model) }
    }
    item(key = "h-recent") { RecentHeader() }
    // The hint takes the place of recent rows under the header, which stays visible.
    if (recent.isEmpty()) {
        item(key = "e-recent") { EmptyRecent(query, type, ink, firstState, secondState) }
    }
    items(recent, key = { it.key }) { target -> ShareTargetRow(target, model) }
    // Header and rows go together, so an empty friend list leaves no bare header.
    if (friends.isNotEmpty()) {
        item(key = "h-friends") { FriendsHeader() }
        items(friends, key = { it.key }) { target -> ShareTargetRow(target, model) }
    }
    item(key = "tail") { ListTail() }
}

@Composable
private fun EmptyShare(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val ink = plusInk()
    Column(
        modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("没有可以分享的内容", color = ink.ink, style = KcTheme.type.title)
        Text(
            "这次分享里没有文字、图片或文件，或者读取失败了。回到原应用重新分享试试。",
            color = ink.sub,
            style = KcTheme.type.secondary,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Secondary style, fixed width so the button stays centred under the text.
        PlusButton("关闭", onClose, modifier = Modifier.padding(top = 24.dp).width(160.dp), primary = false)
    }
}
