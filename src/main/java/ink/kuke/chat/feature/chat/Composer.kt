/*
 * Renders the chat input bar: a text field whose draft is saved per conversation, a hold-to-talk
 * voice mode, a favourite-sticker panel and a tools grid, with the quoted message shown above.
 * Composer owns the text, the picked mentions and which panel is open. Every text change goes
 * through setText, which also writes the draft and reports typing; insert and the mention and
 * command panels build new values and hand them to it. Requests from elsewhere arrive through the
 * controller's insertRequest and mentionRequest, which are consumed and reset to null. ToolsPanel
 * and StickersPanel report picks back through callbacks, and the voice overlay is drawn over the
 * bar while recording or animating out.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.StickersRoute
import ink.kuke.chat.ui.theme.KcTheme

/** 输入区的一个工具：键、名称、图标。 */
private class ComposerTool(val key: String, val label: String, val icon: ImageVector)

/**
 * 输入区：文字（草稿按会话保存，群里 @ 弹成员、/ 弹机器人指令）、按住说话、收藏表情面板和「+」工具面板；
 * 上面挂着正在引用的消息。工具里图片、拍照、文件以外的都交给 [onTool]。[dismissSignal] 每变一次就收起面板。
 */
@Composable
internal fun Composer(
    controller: ChatController,
    placeholder: String,
    afterSend: () -> Unit,
    isGroup: Boolean,
    staff: Boolean,
    onTool: (String) -> Unit,
    dismissSignal: Int,
    isSelf: Boolean,
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val conversationId = controller.conversationId
    /**
     * Keyed on the conversation, so switching conversations rebuilds the field from that
     * conversation's saved draft with the cursor at its end; panel and voiceMode below are not
     * keyed and carry over to the next conversation.
     */
    var field by remember(conversationId) {
        val draft = Drafts.get(conversationId)
        mutableStateOf(TextFieldValue(draft, TextRange(draft.length)))
    }
    // Members picked from the @ panel; only those whose "@name" is still in the text are sent.
    val mentions = remember(conversationId) { mutableStateListOf<Pair<Long, String>>() }
    var panel by remember { mutableStateOf<String?>(null) }
    var voiceMode by remember { mutableStateOf(false) }
    /**
     * The session survives recompositions for one controller; its send and onSent callbacks are
     * reassigned on every composition so they always call the current controller and afterSend.
     */
    val session = remember(controller) { VoiceSession(context, scope) }
    session.send = { file, durationMs, waveform -> controller.sendVoice(file, durationMs, waveform) }
    session.onSent = afterSend

    /**
     * Single entry point for text updates. A change to only the cursor or selection just updates
     * the field; the draft is saved and typing reported only when the text itself differs, and
     * typing is not reported for blank text.
     */
    fun setText(value: TextFieldValue) {
        val changed = value.text != field.text
        field = value
        if (changed) {
            Drafts.set(conversationId, value.text)
            if (value.text.isNotBlank()) controller.notifyTyping()
        }
    }

    /**
     * Replaces the current selection with text and puts the cursor right after it. Both ends are
     * clamped into the text, and if end lies before start it is raised to start, so nothing is
     * removed. Example: "hello" with selection 1..3 and text "XY" gives "hXYlo" with the cursor at
     * 3.
     */
    fun insert(text: String) {
        val start = field.selection.start.coerceIn(0, field.text.length)
        val end = field.selection.end.coerceIn(start, field.text.length)
        val next = field.text.substring(0, start) + text + field.text.substring(end)
        setText(TextFieldValue(next, TextRange(start + text.length)))
    }

    // A tap on the message list closes any open panel.
    LaunchedEffect(dismissSignal) { panel = null }
    // Text from a bot's input button, or an @ from a long-pressed avatar.
    LaunchedEffect(controller.insertRequest.value) {
        // Voice mode is left so the inserted text is visible. The request is reset to null
        // afterwards so the same text can be requested again, since the effect is keyed on the
        // value; the relaunch caused by the null does nothing.
        controller.insertRequest.value?.let { text ->
            voiceMode = false
            insert(text)
            controller.insertRequest.value = null
        }
    }
    LaunchedEffect(controller.mentionRequest.value) {
        controller.mentionRequest.value?.let { (id, name) ->
            voiceMode = false
            insert("@$name ")
            if (mentions.none { it.first == id }) mentions.add(id to name)
            controller.mentionRequest.value = null
        }
    }

    fun send() {
        val text = field.text.trim()
        if (text.isEmpty()) return
        val picked = mentions.filter { (id, name) -> id > 0 && "@$name" in text }.distinctBy { it.first }
        val all = mentions.any { it.first < 0 } && "@全体成员" in text
        if (controller.sendText(text, picked, all)) {
            setText(TextFieldValue(""))
            mentions.clear()
            afterSend()
        }
    }

    /**
     * active is true whenever the voice session is not Idle; reveal animates toward 1 while active
     * and back to 0 afterwards, and drives the overlay below.
     */
    val active = session.phase != VoiceSession.Phase.Idle
    val reveal by animateFloatAsState(if (active) 1f else 0f, label = "voiceReveal")
    Box {
        Column(Modifier.fillMaxWidth().background(c.panel)) {
            // The reply row appears only while a quoted message is set; its close button clears
            // the quote.
            controller.quote.value?.let { q ->
                Row(
                    Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "回复 ${q.senderName}：${q.preview}", color = c.muted, style = type.caption, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    Box(Modifier.size(28.dp).clip(CircleShape).clickable { controller.quote.value = null }, contentAlignment = Alignment.Center) {
                        KcIcon(KcIcons.close, c.subtle, size = 14.dp, contentDescription = "取消回复")
                    }
                }
            }
            val cursor = field.selection.start
            // Mention suggestions appear only in groups and outside voice mode. The result of
            // mentionQueryAt is used as a pair of the token's start index and the query passed to
            // the panel. A pick replaces the text from that index up to the cursor with "@name "
            // and puts the cursor after the space: with "hi @al", cursor 6 and index 3, picking
            // "alice" gives "hi @alice " with the cursor at 3 + 5 + 2 = 10.
            val mentionQuery = if (isGroup && !voiceMode) mentionQueryAt(field.text, cursor) else null
            if (mentionQuery != null) {
                MentionPanel(controller, mentionQuery.second, allowAll = staff) { member ->
                    val (at, _) = mentionQuery
                    val name = member.name
                    val next = field.text.substring(0, at) + "@$name " + field.text.substring(cursor)
                    setText(TextFieldValue(next, TextRange(at + name.length + 2)))
                    if (mentions.none { it.first == member.userId }) mentions.add(member.userId to name)
                }
            } else if (!voiceMode && !isSelf && field.text.startsWith("/") && ' ' !in field.text) {
                // The command list shows only when the whole text is one word starting with "/",
                // outside voice mode and not in the self conversation, and the mention panel takes
                // precedence. A pick sets the text to the command plus a space, which hides the
                // panel because the text now contains a space.
                CommandPanel(controller, field.text) { cmd -> setText(TextFieldValue(cmd.command + " ", TextRange(cmd.command.length + 1))) }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Switching between voice and keyboard also closes any open panel.
                ComposerIcon(if (voiceMode) KcIcons.edit else KcIcons.mic, if (voiceMode) "键盘" else "语音") {
                    voiceMode = !voiceMode
                    panel = null
                }
                Box(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                    if (voiceMode) {
                        HoldToTalk(session)
                    } else {
                        // The field grows with its content from 38dp up to 120dp; the placeholder
                        // is drawn under the field in the same box only while the text is empty.
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = 38.dp, max = 120.dp).clip(RoundedCornerShape(10.dp))
                                .background(c.panelMuted).padding(horizontal = 12.dp, vertical = 9.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            if (field.text.isEmpty()) Text(placeholder, color = c.subtle, style = type.body, maxLines = 1)
                            BasicTextField(
                                value = field,
                                onValueChange = ::setText,
                                textStyle = type.body.copy(color = c.text),
                                cursorBrush = SolidColor(c.accent),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // Opening stickers leaves voice mode; tapping again while they are open closes the
                // panel.
                ComposerIcon(KcIcons.sparkles, "表情") {
                    voiceMode = false
                    panel = if (panel == "stickers") null else "stickers"
                }
                // The send button takes the place of the plus button whenever there is non-blank
                // text outside voice mode.
                if (field.text.isNotBlank() && !voiceMode) {
                    Box(
                        Modifier.padding(start = 2.dp).size(38.dp).clip(CircleShape).background(c.fill).clickable(onClick = ::send),
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(KcIcons.send, c.onFill, size = 18.dp, contentDescription = "发送")
                    }
                } else {
                    ComposerIcon(KcIcons.plus, "更多") { panel = if (panel == "tools") null else "tools" }
                }
            }
            // A tool pick closes the panel before calling onTool. A sticker pick calls afterSend
            // only when sendSticker returns true, and the sticker panel stays open for more picks.
            when (panel) {
                "tools" -> ToolsPanel(isGroup, isSelf) { key ->
                    panel = null
                    onTool(key)
                }
                "stickers" -> StickersPanel(
                    onPick = { url ->
                        if (controller.sendSticker(url)) afterSend()
                    },
                    onManage = { nav.go(StickersRoute) },
                    controller = controller,
                )
            }
            // Empty box whose height is the navigation bar inset, keeping the bar's content above
            // the system navigation.
            Box(Modifier.navigationBarsPadding())
        }
        // The overlay stays composed after recording ends until reveal reaches 0, so it can
        // animate out. reveal is passed as a lambda so the overlay reads the current value when it
        // uses it.
        if (active || reveal > 0f) {
            VoiceRecordingOverlay(session, { reveal }, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * Round 38dp touch target holding a 22dp muted icon, with label used as its content description.
 */
@Composable
private fun ComposerIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(Modifier.size(38.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        KcIcon(icon, KcTheme.colors.muted, size = 22.dp, contentDescription = label)
    }
}

/** 「+」面板：图片、拍照、文件；不是「我的电脑」时加礼物和红包，群里再加戳一戳和投票。 */
@Composable
private fun ToolsPanel(isGroup: Boolean, isSelf: Boolean, onPick: (String) -> Unit) {
    val c = KcTheme.colors
    // Always three tools, plus two when not the self conversation and two more in groups, so seven
    // at most. Keys must stay unique because they key the grid items.
    val tools = buildList {
        add(ComposerTool("image", "图片", KcIcons.image))
        add(ComposerTool("camera", "拍照", KcIcons.camera))
        add(ComposerTool("file", "文件", KcIcons.folder))
        if (!isSelf) {
            add(ComposerTool("redPacket", "红包", KcIcons.redPacket))
            add(ComposerTool("gift", "礼物", KcIcons.gift))
        }
        if (isGroup) {
            add(ComposerTool("poke", "戳一戳", KcIcons.poke))
            add(ComposerTool("poll", "投票", KcIcons.listChecks))
        }
    }
    // Four tools per row and at most 220dp tall, so all seven fit in two rows.
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().heightIn(max = 220.dp).padding(8.dp)) {
        items(tools, key = { it.key }) { tool ->
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable { onPick(tool.key) }.padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(c.panelMuted), contentAlignment = Alignment.Center) {
                    KcIcon(tool.icon, c.text, size = 24.dp)
                }
                Text(tool.label, color = c.muted, style = KcTheme.type.caption)
            }
        }
    }
}

/** 收藏表情面板：点一张就发；没有时提示去聊天里长按图片收藏。 */
@Composable
private fun StickersPanel(onPick: (String) -> Unit, onManage: () -> Unit, controller: ChatController) {
    val c = KcTheme.colors
    // items stays null until FavoriteStickers has loaded; null with failure, null, empty and
    // filled each get their own state below.
    val items = FavoriteStickers.items
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableStateOf(0) }
    // Keyed on attempt, so the retry button reruns the load. The load runs only while the list is
    // still null, and failed is reset first so a retry shows the loading text rather than the
    // error; any exception from the load counts as a failure.
    LaunchedEffect(attempt) {
        if (FavoriteStickers.items == null) {
            failed = false
            failed = runCatching { FavoriteStickers.load(controller.graph) }.isFailure
        }
    }
    Column(Modifier.fillMaxWidth().height(240.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("收藏的表情", color = c.muted, style = KcTheme.type.caption, modifier = Modifier.weight(1f))
            Text("管理", color = c.accent, style = KcTheme.type.caption, modifier = Modifier.clickable(onClick = onManage).padding(4.dp))
        }
        when {
            items == null && failed -> StateText("加载失败", danger = true, onRetry = { attempt++ })
            items == null -> StateText("加载中…")
            items.isEmpty() -> StateText("还没有收藏表情。长按聊天里的图片，选「添加到表情」。")
            else -> LazyVerticalGrid(GridCells.Fixed(5), Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Grid cells are keyed by asset id; the shown image goes through Meta.imageUrl,
                // while the unmodified sticker url is what gets sent.
                items(items, key = { it.assetId }) { sticker ->
                    AsyncImage(
                        Meta.imageUrl(sticker.url), null,
                        Modifier.aspectRatio(1f).padding(4.dp).clip(RoundedCornerShape(8.dp)).clickable { onPick(sticker.url) },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
    }
}
