package ink.kuke.chat.feature.share

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 分享列表里的分组表头与底部间距
internal val recentChatsHeader: @Composable LazyItemScope.() -> Unit = {
	SectionLabel("最近聊天")
}
internal val friendsHeader: @Composable LazyItemScope.() -> Unit = {
	SectionLabel("好友")
}
/**
 * Trailing 16dp spacer; recentChatsHeader and friendsHeader are the "recent chats" and "friends" section headers.
 */
internal val listTailSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(16.dp)) }
