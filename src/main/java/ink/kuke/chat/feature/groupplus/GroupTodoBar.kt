package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.chat.ImageViewer
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.ReadOnlyActions
import ink.kuke.chat.feature.chat.ReadOnlyMessageBody
import ink.kuke.chat.feature.chat.copyText
import ink.kuke.chat.feature.chat.fullTime
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * 清除待办。成功后清空本地展示；
 * `todo_not_found` 视作已清除。
 * 结束时把 mutating 复位为 false。
 */
internal suspend fun clearGroupTodo(
    api: GroupPlusApi,
    conversationId: Long,
    todo: MutableState<GroupTodo?>,
    ctx: Context,
    mutating: MutableState<Boolean>,
) {
    try {
        api.clearTodo(conversationId)
        todo.value = null
    } catch (e: Throwable) {
        if (e is ApiException && e.code == "todo_not_found") {
            // 视为清除成功，本地置 null。
            todo.value = null
        } else {
            ctx.toast(e.userMessage())
        }
    }
    // Runs after either branch, so the caller's in-flight flag is released whether the request
    // succeeded or failed.
    mutating.value = false
}

/**
 * 群待办置顶条。摘要行可点：原消息还在时跳转到原消息，否则打开全文；行末箭头切换展开/收起，展开后露出发件人信息和
 * 查看全文 / 跳转 / 取消待办操作。展开内容用 [animateContentSize] 平滑过渡。
 *
 * @param json    当前待办的原始数据；解析不出待办时不占位。
 * @param onJump  跳转并定位到原消息（参数为消息 id）。
 */
@Composable
fun GroupTodoBar(
    graph: AppGraph,
    conversationId: Long,
    json: JsonObject?,
    canCancel: Boolean,
    onJump: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on graph, so the API wrapper is rebuilt only when the graph changes.
    val api = remember(graph) { GroupPlusApi(graph) }
    val todoState = remember(json) { mutableStateOf(GroupTodo.parse(json)) }
    var todo by todoState
    // 仅本地折叠态，一开始收起。
    var collapsed by remember { mutableStateOf(true) }
    var showFull by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }
    // Kept as a MutableState as well as a delegate, so clearGroupTodo can reset the same flag
    // directly.
    val cancellingState = remember { mutableStateOf(false) }
    var cancelling by cancellingState

    // 实时事件：当前待办被清除或原消息被撤回时，移除待办条。
    LaunchedEffect(conversationId, todoState) {
        // Runs while this composable is in composition and restarts when conversationId or the
        // todo state changes; events for other conversations are ignored below.
        val todoUpdates = GroupTodoBarCollector(conversationId, todoState)
        // Events are routed by type. The collector re-checks type and conversation itself, while
        // the recall branch checks both the conversation and the message id here.
        graph.realtime.events.collect { event ->
            when (event.type) {
                "group.todo.updated" -> todoUpdates.emit(event)
                "message.recalled" -> {
                    // Reads the current value once, so the null check and the id comparison see
                    // the same to-do. Example: a recall with this conversation_id and id equal to
                    // messageId removes the bar, and any other recall is ignored.
                    val cur = todo
                    if (event.data.long("conversation_id") == conversationId &&
                        cur != null && event.data.long("id") == cur.messageId
                    ) {
                        todo = null
                    }
                }
                else -> Unit
            }
        }
    }

    // Placed after the LaunchedEffect, so the subscription keeps running while no to-do is shown
    // and a later update can bring the bar back. With a null to-do, nothing below renders,
    // including the sheet and the confirm dialog.
    val t = todo ?: return
    // If the source message was recalled or no longer exists, jumping is off. The summary tap then
    // opens the full text instead, and the 跳转 action is hidden.
    val canJump = t.messageExists && !t.recalled

    Column(
        modifier
            .fillMaxWidth()
            .background(c.panel)
            .animateContentSize(),
    ) {
        // —— 摘要行：图标 + 标题 + 摘要 + 展开/收起箭头 ————
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable {
                    if (canJump) onJump(t.messageId) else showFull = true
                }
                .padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KcIcon(KcIcons.checkSquare, c.accent, size = 18.dp)
            Text(
                "群待办",
                style = type.secondary,
                color = c.accent,
                fontWeight = androidx.compose.ui.text.font.FontWeight.W700,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp),
            )
            // 收起时摘要单行截断，展开时最多四行。
            val summary = if (t.recalled) "[消息已撤回]" else t.summary.ifBlank { "[消息]" }
            // The label above puts the recall notice before any summary text and replaces a blank
            // summary with "[消息]". Recalled entries are drawn in the subtle colour.
            Text(
                summary,
                style = type.secondary,
                color = if (t.recalled) c.subtle else c.text,
                maxLines = if (collapsed) 1 else 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).padding(vertical = 10.dp),
            )
            // 展开/收起：箭头旋转 180° 表示展开。
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable { collapsed = !collapsed },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(
                    KcIcons.chevronDown,
                    c.subtle,
                    Modifier.graphicsLayer { rotationZ = if (collapsed) 0f else 180f },
                    18.dp,
                    if (collapsed) "展开" else "收起",
                )
            }
        }

        // —— 展开后：发件人信息 + 操作 ————
        if (!collapsed) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 发件人 + 设置人；原消息已不在且未撤回时附一句提示。
                val who = buildString {
                    // Example: sender "A", setter "B", with the source gone and not recalled,
                    // gives "A · B 设置 · 原消息已清理". A blank setter name adds nothing.
                    append(t.senderName)
                    t.setByName?.takeIf { it.isNotBlank() }?.let { append(" · ").append(it).append(" 设置") }
                    if (!t.messageExists && !t.recalled) append(" · 原消息已清理")
                }
                Text(
                    who, style = type.caption, color = c.muted, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // In the expanded row, 查看全文 is always offered. 跳转 follows canJump, and 取消待办
                // appears only when the caller passes canCancel.
                BarAction("查看全文", false) { showFull = true }
                if (canJump) BarAction("跳转", false) { onJump(t.messageId) }
                if (canCancel) BarAction("取消待办", true) { confirmCancel = true }
            }
        }

        // A 1dp divider under the bar, drawn whether collapsed or expanded.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
    }

    // Closing the sheet resets showFull, so the next tap on the summary or 查看全文 opens it again.
    if (showFull) TodoFullTextSheet(t, conversationId) { showFull = false }

    if (confirmCancel) {
        KcConfirm(
            "取消群待办",
            "取消后群里不再置顶这条待办，不会再发提醒。",
            "取消待办",
            danger = true,
            onConfirm = {
                confirmCancel = false
                // 防止重复提交。
                if (!cancelling) {
                    cancelling = true
                    scope.launch {
                        try {
                            clearGroupTodo(api, conversationId, todoState, ctx, cancellingState)
                        } finally {
                            // Resets the flag even if the launched call ends by exception or
                            // cancellation.
                            cancelling = false
                        }
                    }
                }
            },
            onDismiss = { confirmCancel = false },
        )
    }
}

/**
 * Small text button for the expanded row. danger switches the accent colour to the danger colour,
 * and only 取消待办 passes true.
 */
@Composable
private fun BarAction(text: String, danger: Boolean = false, onClick: () -> Unit) {
    val c = KcTheme.colors
    val type = KcTheme.type
    Text(
        text,
        style = type.caption,
        color = if (danger) c.danger else c.accent,
        fontWeight = androidx.compose.ui.text.font.FontWeight.W600,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
    )
}

/** 查看完整待办：KcSheet 内容区按聊天渲染快照（走共享的 [ReadOnlyActions]）。 */
@Composable
private fun TodoFullTextSheet(todo: GroupTodo, conversationId: Long, onDismiss: () -> Unit) {
    val type = KcTheme.type
    val ctx = LocalContext.current
    // URL of an image opened from the snapshot. A non-null value shows the ImageViewer drawn after
    // the sheet.
    var viewImg by remember { mutableStateOf<String?>(null) }

    // 把快照拼回 Message，交给聊天共用的只读消息渲染。
    val snapshotMessage = remember(todo) {
        // A missing sender id is passed to User as 0 and a missing time as an empty string, while
        // Message.senderId keeps the null. The Message is rebuilt only when a different GroupTodo
        // is passed in.
        Message(
            id = todo.messageId,
            conversationId = conversationId,
            senderId = todo.senderId,
            sender = User(id = todo.senderId ?: 0L, nickname = todo.senderName, avatarUrl = todo.senderAvatar),
            senderDisplayName = todo.senderName,
            type = todo.snapshotType,
            content = todo.snapshotContent,
            metadata = todo.snapshotMetadata,
            createdAt = todo.snapshotAt.orEmpty(),
        )
    }
    // 只有打开图片有效果，由本页自己的 viewer 打开；其余动作均为空操作。
    val actions = remember { ReadOnlyActions(openImage = { viewImg = it }, openBundle = {}, openFile = {}, openShare = {}) }

    // Content scrolls inside the sheet, whose height is capped at 600dp.
    KcSheet(onDismiss = onDismiss, title = "群待办", maxHeight = 600.dp) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 发件人信息：头像 + 名字 + · 头衔 + 完整时间。
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A missing sender id uses the same 0 fallback here.
                Avatar(todo.senderAvatar, todo.senderName, todo.senderId ?: 0L, 36.dp)
                Column(Modifier.padding(start = 10.dp)) {
                    val title = todo.senderTitle?.takeIf { it.isNotBlank() }
                    Text(
                        todo.senderName + if (title != null) " · $title" else "",
                        style = type.rowTitle, color = KcTheme.colors.text,
                    )
                    // The time line is skipped for a null or blank snapshotAt, so fullTime only
                    // receives a non-blank value.
                    if (!todo.snapshotAt.isNullOrBlank()) {
                        Text(fullTime(todo.snapshotAt), style = type.caption, color = KcTheme.colors.subtle)
                    }
                }
            }
            when {
                // Order matters. A recalled to-do shows the notice even when its type is text, and
                // only non-text types reach ReadOnlyMessageBody with the image-only actions.
                todo.recalled -> Text("这条消息已被撤回，内容不再显示。", style = type.secondary, color = KcTheme.colors.muted)
                // 纯文本快照直接显示正文。
                todo.snapshotType == "text" -> Text(todo.snapshotContent, style = type.body, color = KcTheme.colors.text)
                // 其它类型走聊天共用的只读消息渲染。
                else -> ReadOnlyMessageBody(message = snapshotMessage, actions = actions)
            }
            // Same condition as the bar's 原消息已清理 note: the source is gone but was not recalled.
            if (!todo.messageExists && !todo.recalled) {
                Text(
                    "原消息已不在聊天记录里，这里是设置待办时保存的快照。",
                    style = type.caption, color = KcTheme.colors.subtle,
                )
            }
            // 已撤回或没有正文时不提供复制。
            if (!todo.recalled && todo.snapshotContent.isNotBlank()) {
                // Copies the snapshot content, not the summary.
                KcButton(
                    "复制全文",
                    onClick = { copyText(ctx, todo.snapshotContent); toast(ctx, "已复制") },
                    modifier = Modifier.fillMaxWidth(),
                    filled = false,
                )
            }
        }
    }
    // Drawn after the sheet and closed by clearing viewImg.
    viewImg?.let { u -> ImageViewer(u) { viewImg = null } }
}
