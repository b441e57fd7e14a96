/*
 * Builds the chat screen's bars and overlays: the top bar, the multi-select bars that replace it
 * and the input area, floating pills for unseen mentions and pending red packets, and the more
 * sheet. The pills filter the controller's lists against the ids held in SeenMarks. On a tap they
 * mark the earliest item as seen and pass its message id to onJump. The menu only maps rows to
 * string keys and leaves the action to onPick.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/** 顶栏里的一个图标按钮。 */
@Composable
private fun BarIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clip comes before clickable, so the 40 dp touch area and its ripple stay circular.
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon, KcTheme.colors.text, size = 22.dp, contentDescription = label)
    }
}

/**
 * 聊天顶栏：返回、会话名（群聊带人数，私聊有火花时显示天数，点了看亲密度），右侧任务、搜索（各自非空才有）和更多。
 */
@Composable
internal fun ChatTopBar(
    conversation: Conversation?,
    onBack: () -> Unit,
    onMore: () -> Unit,
    onTasks: (() -> Unit)?,
    onSearch: (() -> Unit)?,
    onIntimacy: (Long) -> Unit,
    isSelf: Boolean,
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().background(c.panel).statusBarsPadding().height(52.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIcon(KcIcons.chevronLeft, "返回", onBack)
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
            // A null conversation falls back to one fixed title when isSelf is set and another
            // title otherwise.
            Text(
                conversation?.name() ?: if (isSelf) "我的电脑" else "聊天",
                color = c.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            val peer = conversation?.directUser
            val spark = conversation?.spark
            // Only the first matching branch shows. For a group, the member count wins. Otherwise
            // the spark line and the intimacy link apply only when there is a direct peer.
            when {
                conversation == null -> Unit
                conversation.isGroup -> Text("${conversation.memberCount} 人", color = c.subtle, style = type.caption)
                // The spark line shows only when days is above 0, in warn color while dying. For
                // example, days 0 with a human peer falls through to the intimacy link.
                peer != null && spark != null && spark.days > 0 -> Text(
                    "火花 ${spark.days} 天" + (spark.levelName?.let { " · $it" } ?: ""),
                    color = if (spark.dying) c.warn else c.accent,
                    style = type.caption,
                    modifier = Modifier.clickable { onIntimacy(peer.id) },
                )
                // Bots and chats with oneself get no subtitle at all.
                peer != null && !peer.isBot && !isSelf -> Text(
                    "亲密度",
                    color = c.subtle,
                    style = type.caption,
                    modifier = Modifier.clickable { onIntimacy(peer.id) },
                )
            }
        }
        // The tasks and search buttons exist only when their callbacks are non-null, while the
        // more button is always present.
        onTasks?.let { BarIcon(KcIcons.listChecks, "群任务", it) }
        onSearch?.let { BarIcon(KcIcons.search, "搜索聊天记录", it) }
        BarIcon(KcIcons.more, "更多", onMore)
    }
}

/** 多选时替换顶栏：已选条数和「取消」。 */
@Composable
internal fun SelectionTopBar(count: Int, onCancel: () -> Unit) {
    val c = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().background(c.panel).statusBarsPadding().height(52.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("已选择 $count 条", color = c.text, style = KcTheme.type.rowTitle, modifier = Modifier.weight(1f))
        Text("取消", color = c.accent, style = KcTheme.type.rowTitle, modifier = Modifier.clickable(onClick = onCancel).padding(8.dp))
    }
}

/** 多选时替换输入区：复制、转发、删除。 */
@Composable
internal fun SelectionBar(onCopy: () -> Unit, onForward: () -> Unit, onDelete: () -> Unit) {
    val c = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().background(c.panel).navigationBarsPadding().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Each action is built from an icon, a label and a callback, and all three are spaced
        // evenly across the bar.
        listOf(
            Triple(KcIcons.copy, "复制", onCopy),
            Triple(KcIcons.forward, "转发", onForward),
            Triple(KcIcons.trash, "删除", onDelete),
        ).forEach { (icon, label, action) ->
            Column(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = action).padding(horizontal = 18.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Delete is recognized by its label text, so changing that label also drops its
                // danger color.
                KcIcon(icon, if (label == "删除") c.danger else c.text, size = 22.dp)
                Text(label, color = c.muted, style = KcTheme.type.caption)
            }
        }
    }
}

/** 右上角的浮动小胶囊。 */
@Composable
private fun FloatingPill(text: String, onClick: () -> Unit) {
    val c = KcTheme.colors
    Text(
        text,
        color = c.accent,
        style = KcTheme.type.secondary,
        modifier = Modifier
            .padding(bottom = 8.dp)
            .shadow(3.dp, CircleShape)
            .clip(CircleShape)
            .background(c.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/** 还没看过的 @ 我：点一下跳到最早那条，并把它记为看过。 */
@Composable
internal fun MentionPill(controller: ChatController, onJump: (Long) -> Unit) {
    // Mentions already recorded in SeenMarks are left out. If none remain, the function returns
    // without drawing a pill.
    val seen = SeenMarks.mentions.value
    val unseen = controller.unreadMentions.filter { it.messageId !in seen }
    val first = unseen.firstOrNull() ?: return
    // all is true only when every unseen mention has kind "all", so one personal mention switches
    // the text. The count suffix appears only above 1; for example, 3 unseen gives " · 3".
    val all = unseen.all { it.kind == "all" }
    val count = unseen.size
    FloatingPill((if (all) "@全体成员" else "有人@你") + if (count > 1) " · $count" else "") {
        // The tapped mention is removed from the controller's list and also marked seen, so the
        // next tap goes to the next mention.
        controller.unreadMentions.remove(first)
        SeenMarks.markMentions(listOf(first.messageId))
        onJump(first.messageId)
    }
}

/** 还没领、也还没看过的群红包：点一下跳到最早那个红包消息。 */
@Composable
internal fun PendingRedPacketPill(controller: ChatController, onJump: (Long) -> Unit) {
    // Seen red packets are matched by packet id, while the jump uses the packet's messageId.
    val seen = SeenMarks.redPackets.value
    val unseen = controller.pendingRedPackets.filter { it.id !in seen }
    val first = unseen.firstOrNull() ?: return
    val count = unseen.size
    // Unlike the mention pill, this one does not remove the packet from pendingRedPackets. Only
    // the seen filter hides it afterwards.
    FloatingPill(if (count > 1) "$count 个红包待领" else "有红包待领") {
        SeenMarks.markRedPackets(listOf(first.id))
        onJump(first.messageId)
    }
}

/**
 * 聊天「更多」菜单。群：精华、收藏、群文件、群升级、打卡、群资料、搜索；私聊：资料、亲密度、收藏。两者都有清空和举报。
 * 选中的键交给 [onPick]。
 */
@Composable
internal fun MoreMenu(conversation: Conversation?, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // isGroup is false for a null conversation, and then peer is null too, so only the bookmarks,
    // clear and report rows remain.
    val isGroup = conversation?.isGroup == true
    val peer = conversation?.directUser
    KcSheet(onDismiss, conversation?.name()) {
        if (isGroup) {
            SheetRow("群资料", { onPick("info") }, KcIcons.info)
            SheetRow("搜索聊天记录", { onPick("search") }, KcIcons.search)
            SheetRow("精华消息", { onPick("featured") }, KcIcons.star)
            SheetRow("本会话收藏", { onPick("bookmarks") }, KcIcons.bookmark)
            SheetRow("群文件", { onPick("files") }, KcIcons.folder)
            SheetRow("群打卡", { onPick("checkin") }, KcIcons.checkSquare)
            SheetRow("群升级", { onPick("plus") }, KcIcons.sparkles)
        } else {
            // A bot peer gets the info row under its own label but no intimacy row.
            if (peer != null) SheetRow(if (peer.isBot) "机器人资料" else "查看资料", { onPick("info") }, KcIcons.profile)
            if (peer != null && !peer.isBot) SheetRow("亲密度", { onPick("intimacy") }, KcIcons.heart)
            SheetRow("本会话收藏", { onPick("bookmarks") }, KcIcons.bookmark)
        }
        SheetRow("清空聊天记录", { onPick("clear") }, KcIcons.eraser)
        SheetRow("举报", { onPick("report") }, KcIcons.flag, danger = true)
        // An empty 8 dp Box adds space below the last row.
        Box(Modifier.height(8.dp))
    }
}
