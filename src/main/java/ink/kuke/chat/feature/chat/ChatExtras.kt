/*
 * Provides chat-screen extras: spotting "+1" repeat runs and resending them, a banner for
 * temporary conversations, and a label for game messages. repeatableContentOf reduces a message to
 * a RepeatContent whose key is the trimmed text prefixed "t:" or the sticker URL prefixed "s:".
 * repeatTarget compares only those keys for the last two messages of an oldest-to-newest list, and
 * ChatController.repeat sends the same content again. TempConversationBanner keeps its own state
 * for the pending confirmation and a busy flag that disables all of its actions while any request
 * runs; after a successful close or block it refreshes graph.conversations and calls onLeft.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Compared against String.length of the trimmed text, so 200 characters still repeats and 201 does
 * not.
 */
private const val REPEAT_MAX_LENGTH = 200

/** 这条消息能不能被「+1」复读(及其可复读内容)。文本只复读 ≤200 字的普通纯文本;图片只复读表情包。 */
internal fun repeatableContentOf(message: Message?): RepeatContent? {
    // A null or recalled message never starts or continues a repeat run.
    if (message == null || message.isRecalled) return null
    return when (message.type) {
        "text" -> {
            // Any rich feature rules a text out: bot rich content, markdown, a quote, attached
            // images or a card.
            if (isBotRichMessage(message)) return null
            if (Meta.isMarkdown(message)) return null
            if (Meta.quote(message) != null) return null
            if (Meta.images(message).isNotEmpty()) return null
            if (Meta.card(message) != null) return null
            // Trimming makes "hi " and "hi" both produce key "t:hi", and the trimmed form is what
            // gets resent.
            val text = message.content.trim()
            if (text.isEmpty() || text.length > REPEAT_MAX_LENGTH) null else RepeatContent("t:$text", text, null, null)
        }
        "image" -> {
            // Among images only stickers qualify; ordinary photos return null.
            if (!Meta.isSticker(message)) return null
            // A blank sticker URL gives no content, because the URL is both the key and what
            // sendSticker receives.
            val url = message.content.trim().takeIf(String::isNotEmpty) ?: return null
            // The group emoji id is carried along for sendSticker; it is null when metadata is
            // absent.
            RepeatContent("s:$url", null, url, message.metadata?.l("group_emoji_id"))
        }
        else -> null
    }
}

/** 监测旧→新消息列表末尾「最后一条 + 上一条」可复读内容相同 →(末条 id, 内容)。连发不足两条 / 末条不可复读 / 两条不同 → null。 */
internal fun repeatTarget(messages: List<Message>): Pair<Long, RepeatContent>? {
    // A single message cannot form a run, so lists shorter than two give null.
    if (messages.size < 2) return null
    val last = messages[messages.lastIndex]
    // The last message is checked first; if it cannot be repeated, the previous one is never
    // examined.
    val content = repeatableContentOf(last) ?: return null
    val previous = repeatableContentOf(messages[messages.lastIndex - 1])
    // Example: both last messages are text "hi", giving keys "t:hi" = "t:hi", so the result is
    // (last.id, content). Text "x" and a sticker whose URL is "x" differ by prefix, and a
    // non-repeatable previous message gives null, which never equals a key.
    return if (previous?.key == content.key) last.id to content else null
}

/** 「+1」复读胶囊。active=可点(强调色),否则灰着仅作标记;pop=进场弹出。 */
@Composable
internal fun RepeatPill(active: Boolean, onClick: () -> Unit) {
    val c = KcTheme.colors
    val source = rememberInteraction()
    // 进场弹出(微弹回):scale 0→1,弹簧稍抖一下。
    val pop = remember { Animatable(0f) }
    // LaunchedEffect(Unit) runs once per entry into composition, so the pop plays only on first
    // appearance; a damping ratio of 0.5 lets the value overshoot past 1 before settling.
    LaunchedEffect(Unit) { pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 500f)) }
    Box(
        Modifier
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value; alpha = pop.value.coerceIn(0f, 1f) }
            .pressScale(source, 0.86f)
            .clip(RoundedCornerShape(12.dp))
            .background(c.panel)
            .border(1.dp, c.accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .clickable(interactionSource = source, indication = null, enabled = active, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text("+1", color = if (active) c.accent else c.subtle, style = KcTheme.type.caption.copy(fontWeight = FontWeight.W700))
    }
}

/** 发出同样的复读内容(+1):文本→sendText,表情→sendSticker。 */
internal fun ChatController.repeat(content: RepeatContent): Boolean = when {
    // Text wins if both fields are set; the result is whatever sendText or sendSticker returns,
    // and false when neither field is set.
    content.text != null -> sendText(content.text)
    content.stickerUrl != null -> sendSticker(content.stickerUrl, content.groupEmojiId)
    else -> false
}

/** 临时会话横幅:告知这是临时会话(对方还不是好友)+「加好友」;「关闭」把会话从列表移除,「屏蔽」后对方不能再以临时会话联系我。 */
@Composable
internal fun TempConversationBanner(graph: AppGraph, conversation: Conversation, onLeft: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds which confirmation dialog is open; null means none.
    var pending by remember { mutableStateOf<String?>(null) } // "close"/"block",关闭/屏蔽前二次确认
    // Set only after the friend request succeeds, which hides "add friend" for as long as this
    // state is remembered.
    var requested by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) } // 临时会话动作进行中:防连点并发 / 处理中灰显动作
    val user = conversation.directUser
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.warn.copy(alpha = 0.12f))
            .padding(start = 12.dp, end = 4.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.shield, tint = c.warn, size = 16.dp)
        Text(
            "临时会话 · 对方还不是你的好友",
            Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = c.text,
            style = t.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The action appears only when the conversation has a direct user whose id can go into
        // receiver_id.
        if (user != null && !requested) BannerAction("加好友", c.accent, enabled = !busy) {
            busy = true
            scope.launch {
                // runCatching turns a failed post into a toast, and busy is cleared after either
                // outcome so the actions come back.
                runCatching { graph.api.post("/friends/requests", buildJsonObject { put("receiver_id", user.id) }) }
                    .onSuccess { requested = true; toast(context, "好友申请已发送") }
                    .onFailure { toast(context, it.userMessage()) }
                busy = false
            }
        }
        // Close and block only open a confirmation here; the request is sent from onConfirm.
        BannerAction("关闭", c.muted, enabled = !busy) { pending = "close" }
        BannerAction("屏蔽", c.danger, enabled = !busy) { pending = "block" }
    }
    pending?.let { action ->
        /** 「关闭 / 屏蔽」共用的短动作:置 busy → 调接口 → 成功则 toast、刷会话列表、onLeft → 失败 toast 错误原因。 */
        fun act(path: String, success: String) {
            busy = true
            scope.launch {
                // The path becomes /conversations/{id}/temporary/close or /block, depending on
                // what act receives.
                runCatching { graph.api.post("/conversations/${conversation.id}/temporary/$path") }
                    .onSuccess {
                        toast(context, success)
                        // The list is refreshed before onLeft so it no longer shows the closed or
                        // blocked conversation.
                        graph.conversations.refresh()
                        onLeft()
                    }
                    .onFailure { toast(context, it.userMessage()) }
                busy = false
            }
        }
        when (action) {
            "close" -> KcConfirm(
                title = "关闭临时会话",
                text = "会话会从列表移除,对方之后仍然可以再联系你。", confirmLabel = "关闭",
                onConfirm = { pending = null; act("close", "临时会话已关闭") },
                onDismiss = { pending = null },
            )
            "block" -> {
                // Falls back to a generic word when the conversation has no direct user.
                val name = user?.displayName ?: "对方"
                KcConfirm(
                    title = "屏蔽此人的临时会话",
                    text = "屏蔽后「$name」不能再通过临时会话给你发消息。可以在「联系人 · 临时会话屏蔽」里解除。",
                    confirmLabel = "屏蔽", danger = true,
                    onConfirm = { pending = null; act("block", "已屏蔽此人的临时会话") },
                    onDismiss = { pending = null },
                )
            }
        }
    }
}

@Composable
private fun BannerAction(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    val source = rememberInteraction()
    Text(
        text, Modifier
            .pressScale(source, 0.92f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp), color = color.copy(alpha = if (enabled) 1f else 0.5f), style = KcTheme.type.caption.copy(fontWeight = FontWeight.W600),
    )
}

/**
 * Only an explicit true counts; missing metadata or a missing or false game_mode gives false.
 */
internal fun isGameMessage(message: Message): Boolean = message.metadata?.b("game_mode") == true

/** 游戏消息上方的来源标注:alignEnd 时右对齐,否则左对齐并缩进到气泡列下方。 */
@Composable
internal fun GameSourceNote(alignEnd: Boolean) {
    val c = KcTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = if (alignEnd) 0.dp else 46.dp, top = 3.dp),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.gamepad2, tint = c.subtle, size = 12.dp)
        Text("来自作品内聊天", Modifier.padding(start = 3.dp), color = c.subtle, style = KcTheme.type.caption)
    }
}
