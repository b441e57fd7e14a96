/*
 * Shows chat messages read-only and lets the user drill into forwarded chat records. The host
 * composable hands its content a ReadOnlyActions whose callbacks only write state: an image URL, a
 * pending file message, or a stack of record messages. A Box then layers, in order, the content,
 * the top record page, the file sheet and the image viewer. Each record page parses the message
 * metadata into Message items and draws each one as a SnapshotMessageRow, which draws its bubble
 * through ReadOnlyMessageBody. Back removes only the topmost record layer, because each layer pops
 * its own stack entry.
 */
package ink.kuke.chat.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.groupfiles.FileMessageSheet
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.serialization.json.JsonElement

/** 聊天记录折页的嵌套上限。*/
private const val MAX_BUNDLE_DEPTH = 6

/**
 * 只读消息的宿主：向 [content] 提供一套 [ReadOnlyActions]，并在其上统一接住三件事：
 *
 * 1. **图片**：用 [ImageViewer] 打开；
 * 2. **文件**：接了 [graph] 且能解析出文件信息时弹 [FileMessageSheet]，否则直接清掉状态；
 * 3. **聊天记录**：压进折页栈逐层盖在上面，返回只退一层，最多 [MAX_BUNDLE_DEPTH] 层。
 */
@Composable
fun ReadOnlyMessageHost(graph: AppGraph?, content: @Composable (ReadOnlyActions) -> Unit) {
    // nav is used for share routes and ctx for the depth-limit toast; both are captured by the
    // remembered callbacks below.
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    // A non-null URL shows ImageViewer on top of everything. Nested record pages also set it
    // through onOpenImage.
    var viewingImage by remember { mutableStateOf<String?>(null) }
    // 聊天记录折页栈，栈顶 = 当前看到的那层。
    val bundleStack = remember { mutableStateListOf<Message>() }
    // Holds the message whose file sheet should show. It is cleared when the sheet closes, or at
    // once when no sheet can be shown.
    var viewingFile by remember { mutableStateOf<Message?>(null) }
    // 四个回调按 graph 记住，保持同一份实例。
    val actions = remember(graph) {
        // The callbacks only write into remembered state holders, so the same instances stay valid
        // across recompositions. A different graph produces a new set.
        ReadOnlyActions(
            openImage = { url -> viewingImage = url },
            openBundle = { message ->
                if (bundleStack.size >= MAX_BUNDLE_DEPTH) {
                    ctx.toast("聊天记录嵌套太深，不能继续展开")
                } else {
                    bundleStack.add(message)
                }
            },
            openFile = { message -> viewingFile = message },
            openShare = { message ->
                shareRouteOf(message)?.let { nav.go(it) }
            },
        )
    }
    Box(Modifier.fillMaxSize()) {
        // The content is drawn first, so every later child of the Box layers above it.
        content(actions)

        // Only the top entry is composed. Popping it makes the previous Message the top page
        // again, and that page is rebuilt from its message.
        bundleStack.lastOrNull()?.let { message ->
            BundleDetailPage(
                message,
                onBack = { bundleStack.removeAt(bundleStack.lastIndex) },
                onOpenImage = { viewingImage = it },
                openBundle = actions.openBundle,
            )
        }

        // 文件只在接了 graph 且解析出文件信息时才弹面板；否则就地清掉状态。
        val fileMessage = viewingFile
        if (fileMessage != null) {
            // This is null when the message carries no file information, and no sheet is shown
            // then.
            val meta = fileMetaOf(fileMessage)
            if (graph != null && meta != null) {
                FileMessageSheet(
                    graph,
                    fileMessage.conversationId,
                    meta.id,
                    meta.name,
                    meta.size,
                    meta.isExpired(),
                    meta.contentType,
                ) { viewingFile = null }
            } else {
                // A file message without graph or file metadata therefore opens nothing, and the
                // state does not linger until the next tap.
                viewingFile = null
            }
        }

        // The viewer is drawn last, so it covers record pages and the file sheet. Dismissing it
        // sets the URL back to null.
        viewingImage?.let { ImageViewer(it) { viewingImage = null } }
    }
}

/**
 * 只读消息体，不带发送者信息：撤回提示、系统消息或普通消息气泡。[SnapshotMessageRow] 用它画
 * 气泡部分。
 */
@Composable
fun ReadOnlyMessageBody(message: Message, actions: ReadOnlyActions, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Box(modifier) {
        // Recall is checked first, so a recalled system message shows the recall notice and not
        // its content.
        when {
            message.isRecalled -> Text("这条消息已被撤回", color = colors.subtle, style = type.secondary)
            message.type == "system" ->
                Text(message.content, color = colors.muted, style = type.caption)
            else -> MessageBody(message, false, actions.toCallbacks())
        }
    }
}

/**
 * 只读的**快照行**：头像 + 发送者名 + 时间 + 消息体。[note] 是附加的一句备注（留空不画），
 * [trailing] 画在行尾，[onClick] 非空时整行可点。
 */
@Composable
fun SnapshotMessageRow(
    message: Message,
    actions: ReadOnlyActions,
    modifier: Modifier = Modifier,
    note: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A missing sender id falls back to 0L for the avatar.
        Avatar(message.sender?.avatarUrl, message.senderName, message.senderId ?: 0L, 38.dp)
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name fill the remaining width and ellipsize, so the time
                // beside it stays visible.
                Text(
                    message.senderName.orEmpty(),
                    color = colors.muted,
                    style = type.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Items parsed without created_at or time get an empty string and so show no time.
                if (message.createdAt.isNotBlank()) {
                    Text(fullTime(message.createdAt), color = colors.subtle, style = type.caption)
                }
            }
            ReadOnlyMessageBody(message, actions)
            if (!note.isNullOrBlank()) {
                Text(note, color = colors.subtle, style = type.caption)
            }
        }
        // trailing follows the weighted column, so it sits at the row's right end.
        trailing?.invoke()
    }
}

/**
 * 逐条取出聊天记录里的消息 —— 这里只负责"挖字段"，不画任何东西。
 *
 * 条目数组依次试 `items`、`snapshots`、`messages`、`forwarded_messages`。各字段有多种键名：
 * 消息 id 可能叫 `message_id` 或 `id`，发送者 id 可能是 `sender_id`、`user_id` 或 `sender.id`，
 * 显示名可能是 `sender_display_name`、`sender_name`，或压在 `sender` 的 `nickname`/`username`
 * 里，头像则是 `sender_avatar_url` 或 `sender.avatar_url` —— 任一个没取到就继续降级。
 * 不是对象的条目直接跳过。
 */
internal fun forwardMessagesOf(bundle: Message): List<Message> {
    // A message without metadata yields no items.
    val obj = bundle.metadata ?: return emptyList()
    val items: List<JsonElement> =
        sequenceOf("items", "snapshots", "messages", "forwarded_messages").firstNotNullOfOrNull {
            obj.a(it)
        } ?: emptyList()
    // 缺少 id 的条目用负的序号兜底，保证每条的 id 稳定且互不相同。
    return items.mapIndexedNotNull { index, el ->
        val tael = el.asObj() ?: return@mapIndexedNotNull null
        val sender = tael.o("sender")
        val senderId = tael.l("sender_id")
            ?: tael.l("user_id")
            ?: sender?.l("id")
        val senderName = tael.s("sender_display_name")
            ?: tael.s("sender_name")
            ?: sender?.s("nickname")
            ?: sender?.s("username")
            ?: "未知用户"
        val senderAvatar = tael.s("sender_avatar_url") ?: sender?.s("avatar_url")
        // For example, an entry at index 0 without ids gets -1, and one at index 4 gets -5.
        val jsonId = tael.l("message_id") ?: tael.l("id") ?: -(index + 1L)
        Message(
            id = jsonId,
            conversationId = tael.l("conversation_id") ?: bundle.conversationId,
            senderId = senderId,
            sender = User(
                id = senderId ?: 0L,
                nickname = senderName,
                avatarUrl = senderAvatar,
            ),
            senderDisplayName = senderName,
            type = tael.s("type") ?: "text",
            content = tael.s("content") ?: tael.s("text").orEmpty(),
            metadata = tael.o("metadata"),
            createdAt = tael.s("created_at") ?: tael.s("time").orEmpty(),
        )
    }
}

/**
 * 聊天记录详情页 —— 逐条原样回放记录里的消息，每条用 [SnapshotMessageRow] 画。
 *
 * - 标题与"共 N 条"取自 [forwardOf] 解析出的记录信息，条数不大于 0 时不显示。
 * - [openBundle]：非空时内层记录交给它打开；为空时推进本页自己的折页栈，一层层盖上去。
 */
@Composable
fun BundleDetailPage(
    message: Message,
    onBack: () -> Unit,
    onOpenImage: (String) -> Unit,
    openBundle: ((Message) -> Unit)? = null,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // Both parses are keyed on id and metadata, so they rerun only when the message changes.
    val bundle = remember(message.id, message.metadata) { forwardOf(message) }
    val items = remember(message.id, message.metadata) { forwardMessagesOf(message) }
    // A nested page composed later registers its own BackHandler, which takes precedence, so back
    // pops the innermost layer first.
    BackHandler(onBack = onBack)
    // This page's own stack is only used when openBundle is null.
    val bundleStack = remember(message.id) { mutableStateListOf<Message>() }
    val nav = LocalAppNav.current
    // The callbacks are keyed on message.id alone, so they keep the onOpenImage and openBundle
    // from the composition that created them.
    val actions = remember(message.id) {
        ReadOnlyActions(
            openImage = { onOpenImage(it) },
            openBundle = { nested ->
                if (openBundle != null) openBundle(nested) else bundleStack.add(nested)
            },
            // 详情页里不打开文件。
            openFile = { },
            openShare = { nested -> shareRouteOf(nested)?.let { nav.go(it) } },
        )
    }
    Box(Modifier.fillMaxSize()) {
        KcPage(
            title = bundle?.title ?: "聊天记录",
            onBack = onBack,
            subtitle = bundle?.count?.takeIf { it > 0 }?.let { "共 $it 条" },
        ) {
            // The list needs both parsed record info and at least one item. Otherwise the failure
            // text shows.
            if (bundle != null && items.isNotEmpty()) {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // 记录自带的一句备注（空就不画）。
                    bundle.note?.takeIf { it.isNotBlank() }?.let {
                        item(key = "note") {
                            Text(
                                text = it,
                                color = colors.accent,
                                style = type.secondary,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            )
                        }
                    }
                    // key 用 id-位置：数据里可能有重复 id，加位置后缀避免 LazyColumn 抛重复 key。
                    itemsIndexed(items, key = { idx, m -> "${m.id}-$idx" }) { _, item ->
                        SnapshotMessageRow(item, actions)
                    }
                }
            } else {
                // 没解析出记录，或记录里没有消息。
                StateText("这份聊天记录读不出来")
            }
        }

        // 记录里还套着记录 → 再盖一层，返回只退这一层。
        bundleStack.lastOrNull()?.let { nested ->
            BundleDetailPage(
                nested,
                onBack = { bundleStack.removeAt(bundleStack.lastIndex) },
                onOpenImage = onOpenImage,
                openBundle = null,
            )
        }
    }
}
