/*
 * Renders a user's card as a modal bottom sheet: profile name, like count with a one-tap like, a
 * message or bot-open button, a report entry, and group management actions when the card is opened
 * from a group the viewer is in. The profile is served from the screen cache first and then
 * refreshed. Like state and the target's group membership are fetched in the same effect. Every
 * network action goes through one busy-guarded runner that reports failures into a shared error
 * line. Follow-up input for muting, titles, removal and reporting is collected in dialogs that sit
 * outside the sheet and are toggled by boolean flags.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.rememberCoroutineScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.ConfirmDialog
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * 统一用户卡：资料、点赞、私聊，以及在群上下文里按自己的身份可做的成员管理。
 *
 * conversationId 给了且是群时才会去拉成员身份；没有群上下文时管理区不显示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserCardSheet(
    graph: AppGraph,
    userId: Long,
    conversationId: Long?,
    onDismiss: () -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()

    // Both API wrappers are keyed on graph so recomposition reuses one instance instead of
    // building new ones each frame.
    val api = remember(graph) { UserApi(graph.api) }
    val openBot = rememberOpenBotForUser(graph)
    val social = remember(graph) { SocialApi(graph.api) }

    val me = graph.session.session.value?.user
    val isSelf = me != null && me.id == userId
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // The group context comes only from the locally held conversation list; if the id is not in
    // that list yet, the card behaves as if there were no group.
    val myConversation = conversationId?.let { id -> conversations.firstOrNull { it.id == id } }
    // An unknown role falls back to "member", the role with the fewest rights, so no management
    // row can appear until the real role is known.
    val myRole = myConversation?.myRole ?: "member"
    val isGroupCtx = myConversation != null && myConversation.isGroup

    // 卡片数据走 ScreenCache：键与用户主页共用 userProfileCacheKey，有缓存时直接出。
    val profileSlot = remember(graph, userId) { graph.screenCache.slot<Profile>(userProfileCacheKey(userId)) }
    // A cached profile starts the card in Ready, so the name shows at once while the effect below
    // refetches it.
    var state by remember { mutableStateOf<Load<Profile>>(profileSlot.get()?.let { Load.Ready(it) } ?: Load.Loading) }
    var membership by remember { mutableStateOf<GroupMember?>(null) }
    var likeState by remember { mutableStateOf<LikeState?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // 本次打开里点赞的增量，先行计入显示的数字
    var likeDelta by remember { mutableIntStateOf(0) }
    // Local only: it is set by this card's own mute and unmute calls and starts false each time
    // the card opens.
    var muted by remember { mutableStateOf(false) }

    // 弹窗输入：禁言分钟数 / 群头衔
    var showMute by remember { mutableStateOf(false) }
    var muteMinutes by remember { mutableStateOf("") }
    var showTitle by remember { mutableStateOf(false) }
    var titleInput by remember { mutableStateOf("") }
    var showRemove by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }

    // bump 后重拉资料与成员身份。
    var refreshKey by remember { mutableIntStateOf(0) }

    // 同一时间只跑一个操作；失败信息写进 error。
    fun act(block: suspend () -> Unit) {
        // The check and the assignment run synchronously on the click, so a second tap while the
        // coroutine is still running is dropped rather than queued.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Any exception becomes the red error text on the sheet, with a generic message
                // when the exception has none.
                error = e.message ?: "操作失败"
            } finally {
                busy = false
            }
        }
    }

    // openDirect yields a conversation id, which is handed to the caller's navigation callback; on
    // failure the callback never runs.
    fun openChat(onOpened: (Long) -> Unit) = act {
        onOpened(social.openDirect(userId))
    }

    // isGroupCtx is a key so the effect reruns when the conversation list arrives and turns a
    // plain card into a group card.
    LaunchedEffect(userId, conversationId, isGroupCtx, refreshKey) {
        // On success the fresh profile also replaces the shared cache entry. A failure only shows
        // the error state while nothing is on screen, so a cached profile stays visible when the
        // refresh fails.
        runCatching { api.profile(userId) }.fold(
            onSuccess = { p -> state = Load.Ready(p); profileSlot.put(p) },
            onFailure = { if (state is Load.Loading) state = Load.Failed(it.message ?: "加载失败") },
        )
        // A failed like-state fetch yields null, which hides the whole like row instead of showing
        // an error.
        likeState = runCatching { api.likeState(userId) }.getOrNull()
        if (isSelf) {
            membership = null
        } else if (conversationId != null && isGroupCtx) {
            // The single member lookup is wrapped in a list and filtered by user id, so a reply
            // for a different user leaves membership null; a failed lookup keeps the previous
            // value.
            runCatching { listOf(api.member(conversationId, userId)) }.onSuccess { members ->
                membership = members.firstOrNull { it.userId == userId }
            }
        } else {
            membership = null
        }
    }

    val member = membership
    // Nothing can be managed until the target's membership has loaded, and never on one's own
    // card.
    val canManage = isGroupCtx && !isSelf && member != null
    val canSetAdmin = canManage && myRole == "owner" && member?.role != "owner"
    // An owner may mute anyone but another owner; an admin may mute only plain members. For
    // example, an admin viewing another admin gets false here, while an owner viewing that admin
    // gets true.
    val canGrantMute = canManage && myRole != "member" &&
        (if (myRole == "owner") member?.role != "owner" else member?.role == "member")
    // Same role rule as muting, with owners excluded up front: owner removes admins or members,
    // admin removes only members.
    val canRemoveMember = canManage && myRole != "member" && member?.role != "owner" &&
        (myRole == "owner" || member?.role == "member")

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.panel,
    ) {
        val p = (state as? Load.Ready)?.value
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 头部：名字 + 角色胶囊
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize while the role
                // chips stay right after it.
                Text(
                    p?.displayName ?: "", color = c.text, style = t.body,
                    fontWeight = FontWeight.W600, maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false),
                )
                when (member?.role) {
                    "owner" -> { Spacer(Modifier.width(6.dp)); RoleChip("群主", true) }
                    "admin" -> { Spacer(Modifier.width(6.dp)); RoleChip("管理", true) }
                }
                if (muted) {
                    Spacer(Modifier.width(6.dp))
                    RoleChip("禁言中", false, danger = true)
                }
            }

            // Shown only before any profile exists; Failed state falls through with no text here.
            if (state is Load.Loading && p == null) {
                Text("加载中…", color = c.muted, style = t.body)
            }

            error?.let { Text(it, color = c.danger, style = t.secondary) }

            likeState?.let { ls ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // likeDelta is added so the count rises right after a like without refetching;
                    // for example 9,999 likes plus one shows "1w".
                    Text(
                        "获赞 ${compactNumber(ls.likeCount + likeDelta)}",
                        color = c.muted, style = t.secondary, modifier = Modifier.weight(1f),
                    )
                    // After one like in this opening, likeDelta is 1, so the button hides even
                    // though likedToday still holds the old value.
                    if (!isSelf && !ls.likedToday && likeDelta == 0) {
                        TextButton(onClick = { act { api.like(userId); likeDelta += 1 } }, enabled = !busy) {
                            Text("赞", color = c.accent)
                        }
                    }
                }
            }

            // ---- 个人操作 ----
            if (!isSelf && p != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(
                        onClick = {
                            if (p.isBot) {
                                // Bots skip the direct-chat call and the busy guard; the sheet
                                // closes before the bot screen opens.
                                onDismiss()
                                openBot(userId)
                            } else {
                                openChat { id -> onDismiss(); nav.go(ChatRoute(id)) }
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("发消息") }
                }
            }

            // ---- 管理：在本群的身份 ----
            if (isGroupCtx && (canSetAdmin || canGrantMute || canRemoveMember)) {
                Text("群管理", color = c.muted, style = t.secondary)
                if (conversationId != null && canSetAdmin) {
                    val isAdmin = member?.role == "admin"
                    // The label is decided by the role at the time of drawing; on success the
                    // local membership copy is updated so the chip and label flip without a
                    // reload.
                    ManageRow(KcIcons.shield, if (isAdmin) "移除管理员" else "设为管理员") {
                        act {
                            if (isAdmin) api.setRole(conversationId, userId, "member")
                            else api.setRole(conversationId, userId, "admin")
                            membership = membership?.copy(role = if (isAdmin) "member" else "admin")
                        }
                    }
                    // The current title is shown as a hint and prefilled into the dialog when it
                    // opens.
                    ManageRow(KcIcons.tag, "设置头衔", hint = member?.title) {
                        titleInput = member?.title ?: ""
                        showTitle = true
                    }
                }
                if (conversationId != null && canGrantMute) {
                    ManageRow(KcIcons.clock, if (muted) "解除禁言" else "禁言") {
                        if (muted) {
                            // Unmuting passes null minutes and needs no dialog; muting asks for a
                            // duration first.
                            act { api.setMute(conversationId, userId, null); muted = false }
                        } else {
                            muteMinutes = ""
                            showMute = true
                        }
                    }
                }
                if (canRemoveMember) {
                    // 移出群聊破坏性，先弹二次确认。
                    ManageRow(KcIcons.userMinus, "移出群聊", danger = true) {
                        // The confirmation is not offered while another action is running.
                        if (!busy) showRemove = true
                    }
                }
            }

            if (!isSelf && p != null) {
                // Reporting is available to anyone viewing another user's loaded profile, with or
                // without a group context.
                ManageRow(KcIcons.flag, "举报") { showReport = true }
            }
            // 自己：进自己的主页并关闭卡。
            if (isSelf) {
                Button(onClick = { onDismiss(); nav.go(UserRoute(userId)) }, modifier = Modifier.fillMaxWidth()) {
                    Text("进入我的主页")
                }
            }
        }
    }

    if (showMute) {
        AlertDialog(
            onDismissRequest = { showMute = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val minutes = muteMinutes.trim().toIntOrNull()
                        if (minutes != null && minutes > 0 && conversationId != null) {
                            // The dialog closes before the call starts, so a failure shows up in
                            // the sheet's error line. Input that is blank, non-numeric or not
                            // above zero leaves the dialog open without a message.
                            showMute = false
                            act {
                                // setMute turns the minutes into an end time; 30 minutes ends
                                // 1800 seconds from now.
                                api.setMute(conversationId, userId, minutes.toLong())
                                muted = true
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text("禁言", color = c.danger) }
            },
            dismissButton = {
                TextButton(onClick = { showMute = false }) { Text("取消", color = c.muted) }
            },
            title = { Text("禁言", color = c.text, style = t.body) },
            text = {
                OutlinedTextField(
                    value = muteMinutes,
                    onValueChange = { muteMinutes = it },
                    singleLine = true,
                    placeholder = { Text("禁言分钟数") },
                )
            },
            containerColor = c.panel,
        )
    }
    if (showTitle) {
        AlertDialog(
            onDismissRequest = { showTitle = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (conversationId != null) {
                            // The title is trimmed before sending, and a blank title is sent as an
                            // empty string.
                            val title = titleInput.trim()
                            showTitle = false
                            act {
                                api.setTitle(conversationId, userId, title)
                                membership = membership?.copy(title = title)
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text("保存", color = c.accent) }
            },
            dismissButton = {
                TextButton(onClick = { showTitle = false }) { Text("取消", color = c.muted) }
            },
            title = { Text("设置头衔", color = c.text, style = t.body) },
            text = {
                OutlinedTextField(
                    value = titleInput,
                    onValueChange = { titleInput = it },
                    singleLine = true,
                )
            },
            containerColor = c.panel,
        )
    }
    if (showRemove) {
        // The name falls back to a generic label when the profile never loaded.
        val name = (state as? Load.Ready)?.value?.displayName ?: "该成员"
        ConfirmDialog(
            "移出群聊",
            "确定把「$name」移出本群吗？",
            "移出",
            true,
            {
                showRemove = false
                act {
                    if (conversationId != null) api.removeMember(conversationId, userId)
                    // The sheet closes only after removeMember returns; if it throws, the card
                    // stays open with the error shown.
                    onDismiss()
                }
            },
            { showRemove = false },
        )
    }
    if (showReport) {
        // The last callback closes the report sheet and reuses the card's error line for whatever
        // message it passes back.
        ReportUserSheet(
            api,
            userId,
            (state as? Load.Ready)?.value?.displayName ?: "该用户",
            conversationId,
            { showReport = false },
            { msg -> showReport = false; error = msg },
        )
    }
}

/** 万以上缩写为 1.5w 这样的写法。 */
internal fun compactNumber(n: Int): String =
    if (n >= 10_000) "${"%.1fw".format(n / 10_000f).replace(".0w", "w")}" else "$n"

/**
 * 身份胶囊：按 danger / ok / emphasis 的先后取底色与字色。
 */
@Composable
internal fun RoleChip(label: String, emphasis: Boolean, danger: Boolean = false, ok: Boolean = false) {
    val c = KcTheme.colors
    // Precedence matters when several flags are set: danger beats ok, which beats emphasis. The
    // muted chip passes emphasis false and danger true.
    val bg = when {
        danger -> c.danger.copy(alpha = 0.12f)
        ok -> c.ok.copy(alpha = 0.14f)
        emphasis -> c.accentSoft
        else -> c.panelMuted
    }
    val fg = when {
        danger -> c.danger
        ok -> c.ok
        emphasis -> c.accent
        else -> c.muted
    }
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
    ) { Text(label, color = fg, fontSize = 11.5.sp, fontWeight = FontWeight.W600) }
}

/** 管理区行：图标 + 文字，可带右侧说明。 */
@Composable
private fun ManageRow(image: ImageVector, label: String, danger: Boolean = false, hint: String? = null, onClick: () -> Unit) {
    val c = KcTheme.colors
    // clickable comes before height and padding, so the whole 48 dp row including its side padding
    // reacts to taps.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).height(48.dp).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The danger flag tints both the icon and the label, as used by the remove-member row.
        KcIcon(image, tint = if (danger) c.danger else c.text, size = 20.dp)
        Spacer(Modifier.width(14.dp))
        Text(label, Modifier.weight(1f), color = if (danger) c.danger else c.text, style = KcTheme.type.body)
        if (hint != null) {
            Text(hint, color = c.subtle, style = KcTheme.type.secondary)
        }
    }
}
