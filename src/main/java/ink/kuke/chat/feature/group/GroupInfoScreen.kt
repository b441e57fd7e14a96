/*
 * Renders the profile page for one group conversation. A GroupModel loads the group detail, and
 * the page branches on its load state to show a loading text, a retryable failure, a join prompt,
 * or the full scrolling list of settings. Rows in that list either call a model setter directly,
 * passing a callback that toasts any returned message, or set a single Sub value that opens one
 * editing page, sheet or confirm dialog drawn over the list in the same Box. Edits are sent as
 * JSON bodies through model.patch, and the members, join-request and extras overlays call
 * model.reload(true) when they report a change. The rest of the file defines the shared card, row,
 * tile and text-edit composables that the page uses.
 */
package ink.kuke.chat.feature.group

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.chat.ChatController
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.feature.chat.MemberLite
import ink.kuke.chat.feature.chat.ReportSheet
import ink.kuke.chat.feature.chat.ReportTarget
import ink.kuke.chat.feature.chat.SheetForm
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.GroupPlusEntry
import ink.kuke.chat.feature.groupplus.effectivePlusTier
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GroupFilesRoute
import ink.kuke.chat.ui.shell.GroupPlusRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 群聊资料页：资料、成员、群设置与各编辑子页。
 */
@Composable
fun GroupInfoScreen(graph: AppGraph, conversationId: Long) {
    // Back pops the navigation stack, and a member tap pushes a UserRoute for that user id.
    val nav = LocalAppNav.current
    GroupInfoContent(
        graph = graph,
        conversationId = conversationId,
        onBack = nav::back,
        onMemberClick = { uid -> nav.go(UserRoute(uid)) },
    )
}

@Composable
private fun GroupInfoContent(
    graph: AppGraph,
    conversationId: Long,
    onBack: () -> Unit,
    onMemberClick: (Long) -> Unit,
) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on conversationId, so moving to another conversation builds a fresh model. The model
    // is also handed this composition's coroutine scope.
    val model = remember(conversationId) { GroupModel(graph, conversationId, scope) }
    val openBot = rememberOpenBotForUser(graph)
    val nav = LocalAppNav.current
    // The conversation comes from the shared conversations list rather than from detail, so the
    // Plus tier and the announcement row follow list updates. The tier falls back to "free" when
    // this id is not in the list.
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    val liveConversation = conversations.firstOrNull { it.id == conversationId }
    val plusTier = liveConversation?.let { it.effectivePlusTier } ?: "free"
    // Kept as a State object so MembersCardContent can open sub-pages by writing to it. The
    // delegate is the local view of the same value, and null means no overlay is shown.
    val subState = remember { mutableStateOf<Sub?>(null) }
    var sub by subState

    // 只在有消息时提示
    fun say(msg: String?) {
        // Passed as ::say to the model setters. A null message means there is nothing to report,
        // so no toast appears.
        if (msg != null) toast(context, msg)
    }

    // 举报走 ChatController
    val report = remember(conversationId) { ChatController(graph, conversationId, scope) }
    val extras = rememberGroupExtras(graph, conversationId)

    // Runs on first composition and again whenever conversationId changes.
    LaunchedEffect(conversationId) { model.reload() }

    // 选图后更换群头像
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // A null message from changeAvatar shows the default success text. Any other message is
        // shown as it is.
        model.changeAvatar(context, uri) { toast(context, it ?: "群头像已更新") }
    }

    // The sub-pages and sheets below are drawn over the content, so the page body is one Box.
    KcPage("群聊资料", onBack) { Box(Modifier.fillMaxSize()) {
        val detail = model.detail
        when {
            // The loading text appears only while there is no detail yet. A reload with detail
            // already present falls through to the else branch, so the list stays visible during
            // the refresh.
            model.load == GroupLoad.Loading && detail == null ->
                StateText("加载中…")

            model.load == GroupLoad.Failed ->
                StateText(model.error ?: "加载失败", onRetry = { model.reload() })

            // This also catches a null detail in any other state, which lets the else branch treat
            // detail as non-null.
            model.load == GroupLoad.NotMember || detail == null -> {
                NotMemberView(graph, conversationId, onDone = { model.reload() })
            }

            else -> {
                val isManager = detail.manager
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 头部
                    Card {
                        val createdText = detail.createdAt?.let { fmtFriendlyTime(it) }
                        GroupHead(
                            name = detail.title,
                            avatarUrl = detail.avatarUrl,
                            conversationId = detail.id,
                            subtitle = buildString {
                                // For example, memberCount 12 with a createdAt gives "12 位成员 ·
                                // <friendly time> 创建". A null count shows 0, and a null createdAt
                                // drops the second part.
                                append("${detail.memberCount ?: 0} 位成员")
                                createdText?.let { append(" · $it 创建") }
                            },
                            plusTier = plusTier,
                            apiEditable = isManager,
                            onEdit = { pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        )
                    }
                    GroupPlusEntry(
                        graph,
                        conversationId,
                        isManager,
                        { nav.go(GroupPlusRoute(conversationId)) },
                        { nav.go(GroupFilesRoute(conversationId)) },
                    )

                    val levelTitle = if (detail.levelTitlesEnabled)
                        // Entries are (min level, title) pairs. lastOrNull takes the last pair
                        // whose min is at most the user's check-in level. With
                        // [(1,A),(5,B),(10,C)] and level 7, the result is B. When checkin is null,
                        // no pair matches and there is no title.
                        detail.levelTitles.lastOrNull { (min, _) ->
                            model.checkin?.let { c -> min <= c.level } == true
                        }?.second else null
                    GroupGrowthCard(model, extras, levelTitle)
                    GroupBotsSection(extras, isManager)
                    // MembersCardContent returns a ColumnScope lambda, which is invoked here with
                    // the Card's receiver. It gets subState so it can open sub-pages itself.
                    Card { MembersCardContent(model, detail, subState, colors, extras, scope, graph, conversationId, context, openBot, onMemberClick)(this) }

                    // 目录
                    Card {
                        AnnouncementRowContent(liveConversation, detail, nav, conversationId)(this)
                        // The switch shows detail.doNotDisturb, so its state changes only when the
                        // model's detail changes, not at the moment of the tap.
                        SwitchRow(KcIcons.bell, "消息免打扰", detail.doNotDisturb, null) { model.setMuted(it, ::say) }
                        GroupRow(KcIcons.settings, "消息设置", null, false, false) { sub = Sub.MessageSetting }
                        GroupRow(
                            KcIcons.userPlus,
                            "群成员",
                            null,
                            false,
                            false,
                        ) { sub = Sub.Members }
                    }
                    GroupEmojiEntry(graph, extras, isManager)

                    Card {
                        // The document row appears only when a doc page exists. It opens that page
                        // in the book editor, with the id passed as a string.
                        if (detail.docPageId != null) {
                            GroupRow(KcIcons.book, "群聊文档", "打开", false, false) {
                                nav.go(ink.kuke.chat.ui.shell.BookEditorRoute(detail.docPageId.toString()))
                            }
                        }
                    }

                    // Everything up to the end of this block is shown only to managers.
                    if (isManager) {
                        Card {
                            GroupRow(KcIcons.edit, "群名称", detail.title, false, false) { sub = Sub.EditName }
                            GroupRow(KcIcons.edit, "群简介", detail.description ?: "未设置", false, false) { sub = Sub.EditDescription }
                            // Shown only while requests are pending. small=true draws the value in
                            // the unread color.
                            if (detail.pendingRequests > 0)
                                GroupRow(
                                    KcIcons.userCheck,
                                    "群管理员审核",
                                    "待处理申请",
                                    false,
                                    true,
                                ) { sub = Sub.JoinRequests }
                            // Only the owner can see or change this switch.
                            if (detail.owner) {
                                SwitchRow(KcIcons.calendar, "Plus 成员发布 Beta 同款功能", detail.memberPlusContentEnabled, "系统消息、接力轮转、图片、抽奖、群圈；关闭后全部回到管理员") { model.setPlusContent(it, ::say) }
                            }
                            SwitchRow(KcIcons.handHeart, "群号有奖找人", detail.publicDiscoverable, null) { model.setDiscoverable(it, ::say) }
                            SwitchRow(KcIcons.link, "开启邀请链接", detail.allowMemberInviteLink, null) { model.setInviteLink(it, ::say) }
                            // "text_ban" and "all_ban" have their own labels. Any other value,
                            // including null, shows "开启". Tapping the row steps to the next mode
                            // through model.cycleAutoRetreat.
                            val modeLabel = when (detail.autoRetreatMode) {
                                "text_ban" -> "禁止文字"; "all_ban" -> "全员禁言"; else -> "开启"
                            }
                            GroupRow(KcIcons.timer, "长时间无发言自动禁言", modeLabel, false, false) { model.cycleAutoRetreat(::say) }
                            // The admin count row opens the same members page as the "群成员" row.
                            GroupRow(
                                KcIcons.admin,
                                "群管理",
                                "${detail.admins.size} 位",
                                false,
                                false,
                            ) { sub = Sub.Members }
                        }
                        // 加群问题 / 入群方式 / 接龙
                        Card {
                            GroupRow(KcIcons.edit, "加群问题", detail.joinQuestion ?: "未设置", false, false) { sub = Sub.EditJoinQuestion }
                            // Five joinMode values map to labels, and any other value or null
                            // reads as open joining. cycleInviteMode receives the whole detail.
                            val mlabel = when (detail.joinMode) { "admin"->"群主/管理员邀请"; "admin_question"->"群主/管理员邀请(答题)"; "question"->"问题验证"; "approval"->"管理员审核加群"; else->"任何人可入群" }
                            GroupRow(KcIcons.link, "入群方式", mlabel, false, false) { model.cycleInviteMode(detail, ::say) }
                            // A null solitaire shows "关闭". When it is enabled with no name, the
                            // row reads "开启 → 未命名".
                            GroupRow(KcIcons.list, "接龙", detail.solitaire?.let { if (it.enabled) "开启 → ${it.name ?: "未命名"}" else "关闭" } ?: "关闭", false, false) { sub = Sub.Members }
                        }
                        // 禁言 / 登记表
                        Card {
                            SwitchRow(KcIcons.userPlus, "允许群员登记表", detail.allowMemberRegistry, null) { model.setRegistry(it, ::say) }
                            // Each tap sends the opposite of the current allMuted value.
                            GroupRow(KcIcons.lock, "全员禁言", if (detail.allMuted) "已开启" else "已关闭", false, false) { model.setAllMuted(!detail.allMuted, ::say) }
                        }
                        GroupTaskSettings(detail, model)
                        // Owner only, inside the manager block.
                        if (detail.owner) GameModeSection(extras)
                    }

                    // 本群资料设置
                    Card {
                        GroupRow(KcIcons.userCard, "本群昵称", detail.myNickname ?: "未设置", false, false) { sub = Sub.EditNickname }
                        GroupRow(KcIcons.quote, "群聊备注", detail.myRemark ?: "未设置", false, false) { sub = Sub.EditRemark }
                    }
                    // 举报 / 清空 / 退群
                    Card {
                        GroupRow(KcIcons.alert, "举报", null, false, false) {
                            sub = Sub.Report
                        }
                        GroupRow(KcIcons.eraser, "清空聊天记录", null, false, false) { sub = Sub.ConfirmClear }
                        val owner = detail.owner
                        // The owner sees "dissolve" instead of "leave". Both open the same
                        // ConfirmLeave dialog, which reads the owner flag again.
                        GroupRow(KcIcons.logout, if (owner) "解散群聊" else "退出群聊", null, true, false) { sub = Sub.ConfirmLeave }
                    }
                    Box(Modifier.height(24.dp))
                }
            }
        }

        // ── 子页 ──
        when (sub) {
            // Because sub holds one value, at most one overlay is shown at a time. Each overlay
            // closes itself by setting sub back to null. The branches read detail?. because detail
            // may be null here.
            null -> Unit
            Sub.Members -> {
                // MembersPage receives the manager flag and the signed-in user's id from the
                // session, and it reloads the model through reload(true).
                MembersPage(
                    graph,
                    conversationId,
                    detail?.manager == true,
                    graph.session.session.value?.user?.id,
                    { sub = null },
                    onMemberClick,
                    { model.reload(true) },
                )
            }
            Sub.JoinRequests -> JoinRequestsSheet(
                graph,
                conversationId,
                { sub = null },
                { model.reload(true) },
            )
            Sub.EditJoinQuestion -> TextEditSheet(
                title = "加群问题",
                init = detail?.joinQuestion ?: "",
                placeholder = "例如：你的班级 / 暗号？",
                maxLength = 60,
                singleLine = true,
                onDismiss = { sub = null },
            ) { t -> model.patch("/settings", buildJsonObject {
                put("join_question", t)
                // A non-blank question also switches join_mode to "question" and sets auto_approve
                // to false in the same patch. A blank question only clears the question text and
                // leaves the join mode as it is.
                if (t.isNotBlank()) { put("join_mode", "question"); put("auto_approve", false) }
            }, ::say) }
            // Remark and nickname are the viewer's own settings, so they go through mySettings
            // rather than the group's "/settings" or "/profile" paths.
            Sub.EditRemark -> TextEditSheet("群聊备注", detail?.myRemark ?: "", "只有你自己看得到", 30, true, { sub = null }) { t ->
                model.mySettings(buildJsonObject { put("remark", t) }, ::say)
            }
            Sub.EditNickname -> TextEditSheet("我的本群昵称", detail?.myNickname ?: "", "只在这个群里显示", 20, true, { sub = null }) { t ->
                model.mySettings(buildJsonObject { put("nickname", t) }, ::say)
            }
            // The owner flag is read when the dialog is drawn. It decides both the wording and the
            // owner argument passed to leaveGroup.
            Sub.ConfirmLeave -> {
                val owner = detail?.owner == true
                KcConfirm(
                    if (owner) "解散群聊" else "退出群聊",
                    if (owner) "解散后所有成员都会被移出，聊天记录无法恢复。" else "退出后不会再收到这个群的消息。",
                    if (owner) "解散" else "退出",
                    true,
                    { sub = null; scope.launch { graph.leaveGroup(conversationId, owner, onBack, context) } },
                    { sub = null },
                )
            }
            Sub.ConfirmClear -> KcConfirm(
                "清空聊天记录",
                "只清空你这边的聊天记录，其他成员不受影响。",
                "清空",
                true,
                { sub = null; scope.launch { graph.clearConversation(conversationId, context) } },
                { sub = null },
            )
            // The conversation id is passed twice in the target. The label falls back to the bare
            // prefix when detail is null.
            Sub.Report -> ReportSheet(
                report,
                ReportTarget(
                    "conversation",
                    conversationId,
                    "群聊：" + (detail?.title ?: ""),
                    conversationId,
                ),
            ) { sub = null }
            Sub.MessageSetting -> KcSheet(
                { sub = null },
                "消息设置",
            ) { MessageSettingSheet(model, context, detail, { sub = null }) }

            // Name and description both patch "/profile". The name is single-line and capped at 30
            // characters. The description allows multiple lines, up to 200 characters.
            Sub.EditName -> TextEditSheet("群名称", detail?.title ?: "", "群名称", 30, true, { sub = null }) { t ->
                model.patch("/profile", buildJsonObject { put("title", t) }, ::say)
            }
            Sub.EditDescription -> TextEditSheet("群简介", detail?.description ?: "", "介绍一下这个群", 200, false, { sub = null }) { t ->
                model.patch("/profile", buildJsonObject { put("description", t) }, ::say)
            }
        }
        // Composed after the sub overlay, so anything it draws sits above both the list and the
        // overlay. It reloads the model through reload(true).
        GroupExtrasHost(extras, model) { model.reload(true) }
    } }
}

// ── 无权限：申请加入 ──
@Composable
private fun NotMemberView(graph: AppGraph, conversationId: Long, onDone: () -> Unit) {
    val colors = KcTheme.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the button and swaps its label. It is reset once joinGroup returns, and onDone
    // (a reload here) is handed to joinGroup.
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("群聊 $conversationId", color = colors.text, style = KcTheme.type.title)
        Text(
            "你还不是这个群的成员",
            color = colors.muted,
            style = KcTheme.type.secondary,
            modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
            textAlign = TextAlign.Center,
        )
        KcButton(
            if (busy) "处理中…" else "加入群聊",
            {
                busy = true
                scope.launch {
                    graph.joinGroup(conversationId, ctx, onDone)
                    busy = false
                }
            },
            Modifier.width(160.dp),
            !busy,
        )
    }
}

// ── 通用控件 ──
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the panel color takes the 14dp rounded corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(KcTheme.colors.panel),
        content = content,
    )
}
@Composable
fun IconBlock(icon: ImageVector, color: Color) {
    // The backdrop is the icon's own color at 14% alpha, behind a 30dp tile with an 18dp icon.
    Box(
        Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) { KcIcon(icon, color, size = 18.dp) }
}

/**
 * The whole row is clickable. Danger rows use the danger color for both icon and label and drop
 * the chevron. The value is one line, capped at 160dp with an ellipsis, and is omitted when null.
 */
@Composable
fun GroupRow(
    icon: ImageVector,
    label: String,
    value: String?,
    danger: Boolean = false,
    small: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBlock(icon, if (danger) colors.danger else colors.accent)
        Text(
            label,
            color = if (danger) colors.danger else colors.text,
            style = KcTheme.type.rowTitle,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        )
        if (value != null) {
            Text(
                value,
                color = if (small) colors.unread else colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 8.dp).widthIn(max = 160.dp),
                style = KcTheme.type.secondary,
            )
        }
        if (!danger) KcIcon(KcIcons.chevron, colors.subtle, size = 18.dp)
    }
}

/**
 * Unlike GroupRow, the row itself is not clickable, and only KcSwitch reports changes. The
 * optional sub line is a one-line caption under the label.
 */
@Composable
fun SwitchRow(
    icon: ImageVector,
    label: String,
    value: Boolean,
    sub: String? = null,
    onChange: (Boolean) -> Unit,
) {
    val colors = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBlock(icon, colors.accent)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(label, color = colors.text, style = KcTheme.type.rowTitle)
            if (sub != null) Text(sub, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KcTheme.type.caption)
        }
        KcSwitch(value, onChange)
    }
}

/**
 * Each tile is 64dp wide with a 46dp avatar. The name is cut to one line with an ellipsis.
 */
@Composable
internal fun MemberTile(item: MemberLite, onClick: () -> Unit) {
    val colors = KcTheme.colors
    Column(
        Modifier.width(64.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(item.avatarUrl, item.name, item.userId, 46.dp)
        Text(item.name, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = KcTheme.type.caption, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Matches MemberTile's size. A corner radius of 23dp on the 46dp box turns the bordered outline
 * into a full circle.
 */
@Composable
internal fun DashedTile(label: String, icon: ImageVector, onClick: () -> Unit) {
    val colors = KcTheme.colors
    Column(
        Modifier.width(64.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .border(1.5.dp, colors.borderStrong, RoundedCornerShape(23.dp)),
            contentAlignment = Alignment.Center,
        ) { KcIcon(icon, colors.muted, size = 20.dp) }
        Text(label, color = colors.muted, style = KcTheme.type.caption, modifier = Modifier.padding(top = 4.dp))
    }
}

// ── 通用文本编辑子页 ──
@Composable
internal fun TextEditSheet(
    title: String,
    init: String,
    placeholder: String,
    maxLength: Int,
    singleLine: Boolean,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The text is remembered without a key, so it starts from init once, and later changes to init
    // do not reset it while the sheet is shown. SheetField gets both onSave and onDismiss, so
    // closing after a save is handled there.
    var text by remember { mutableStateOf(init) }
    KcSheet(onDismiss, title) {
        SheetForm {
            SheetField(text, placeholder, maxLength, singleLine, { text = it }, onSave, onDismiss)
        }
    }
}


/**
 * Sends the viewer's per-group settings to the member path through the same patch call and
 * callback as the group edits.
 */
internal fun GroupModel.mySettings(body: JsonObject, done: (String?) -> Unit) =
    patch("/members/me/settings", body, done)
