/*
 * Shows one teamup card's detail page. TeamupProfileScreen creates a TeamupProfileViewModel keyed
 * by the profile id and shows one of three states: a loading box, an error box, or the loaded card
 * with a pull-to-refresh body above a fixed bottom bar. The view model is the state every part
 * shares. The friend button reads its request flags, each message row sets its replyTo and calls
 * like and delete, and the bottom bar reads replyTo and sending to run the composer.
 * buildTeamupProfileList lays out the rows in a fixed order. The notice toast, image viewer and
 * editor dialog live at screen level and are reached through callbacks.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.CcwCreationCard
import ink.kuke.chat.feature.feed.ErrorBox
import ink.kuke.chat.feature.feed.ImageViewer
import ink.kuke.chat.feature.feed.LoadingBox
import ink.kuke.chat.feature.feed.SmallTag
import ink.kuke.chat.feature.feed.compactCount
import ink.kuke.chat.feature.feed.postTime
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.feature.feed.wanCount
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.RemoteImage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.duotone
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 组队名片详情：名片本身、CCW 身份与代表作、留言板；底部写留言，自己的名片可编辑。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamupProfileScreen(graph: AppGraph, profileId: Long) {
    val colors = KcTheme.colors
    val nav = LocalAppNav.current
    // Keying the view model by profile id gives each card its own instance, so opening a second
    // card does not reuse the first card's state.
    val vm: TeamupProfileViewModel = viewModel(
        key = "teamup-profile-$profileId",
        factory = viewModelFactory { initializer { TeamupProfileViewModel(graph, profileId) } },
    )
    val session by graph.session.session.collectAsStateWithLifecycle()
    val me = session?.user
    val scope = rememberCoroutineScope()
    // Holds the open image viewer's (urls, start index); null means the viewer is closed.
    val viewer = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    // The pull-to-refresh spinner is driven by this local flag, not by vm.loading.
    val refreshing = remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }

    // Clears each notice 2.6 s after it appears. A new, different notice changes the key and
    // restarts the effect, so the timer begins again.
    LaunchedEffect(vm.notice) { if (vm.notice != null) { delay(2600); vm.notice = null } }
    // Each successful friend action bumps the counter.
    LaunchedEffect(vm.celebrate) {
        // The > 0 check skips the counter's initial value. The text depends on isFriend at the
        // moment of the bump: an accepted request reads as already friends, and a sent request
        // reads as sent.
        if (vm.celebrate > 0) vm.notice = if (vm.profile?.isFriend == true) "你们已经是好友了" else "好友申请已发送"
    }

    // The page title falls back to a generic label until the profile has loaded.
    KcPage(vm.profile?.name ?: "组队名片", onBack = { nav.back() }) {
        val profile = vm.profile
        Box(Modifier.fillMaxSize()) {
            when {
                // The spinner appears only before the first profile arrives. A reload that already
                // has a profile keeps the card on screen.
                vm.loading && profile == null -> LoadingBox()
                // Reached when loading has ended with no profile. It shows the model's error, or a
                // not-found message when that is null, and retry calls vm.load again.
                profile == null -> ErrorBox(vm.error ?: "名片不存在或已删除", vm::load)
                else -> Column(Modifier.fillMaxSize().imePadding()) {
                    // onRefresh raises the flag before calling vm.load. It then hands the flag to
                    // profileRefreshDelay, which is the only other place here that receives it.
                    PullToRefreshBox(
                        isRefreshing = refreshing.value,
                        onRefresh = {
                            refreshing.value = true
                            vm.load()
                            scope.launch { profileRefreshDelay(refreshing) }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        ProfileScreenBody(vm, profile, me, nav, viewer)
                    }
                    // The bar sits outside the weighted refresh box, so it stays pinned while the
                    // list scrolls. The column's imePadding lifts both the bar and the list above
                    // the keyboard.
                    ProfileBottomActions(vm, profile) { editing = true }
                }
            }
            // Drawn last in the Box so the toast overlays the top of whichever state is showing.
            vm.notice?.let { n ->
                Text(
                    n,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
                        .clip(RoundedCornerShape(22.dp)).background(colors.text.copy(alpha = 0.88f))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = colors.panel, style = KcTheme.type.secondary,
                )
            }
        }
    }

    // Drawn outside KcPage so the viewer covers the whole page; closing it resets the state to
    // null.
    viewer.value?.let { (urls, index) -> ImageViewer(urls, index) { viewer.value = null } }
    if (editing) {
        // Full width without fitting the system windows, so the editor can lay itself out edge to
        // edge.
        Dialog(
            onDismissRequest = { editing = false },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            // The editor receives the current profile. A save closes the dialog and passes the
            // saved card to vm.onProfileSaved, while onClose only closes it.
            TeamupEditorScreen(graph, vm.profile, onClose = { editing = false }) { saved ->
                editing = false
                vm.onProfileSaved(saved)
            }
        }
    }
}

/**
 * The card's scrolling body. Image taps go to [onImage]; the header's friend buttons and image
 * taps reach the model through the list's `onAction(id, kind)`.
 */
@Composable
internal fun ProfileBody(
    vm: TeamupProfileViewModel,
    profile: TeamupProfile,
    meId: Long?,
    onUser: (Long) -> Unit,
    onImage: (List<String>, Int) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // When the profile carries no author, a bare author holding only the owner's id stands in, so
    // the header and CCW checks never see null.
    val author = profile.author ?: TeamupAuthor(id = profile.userId)
    // Moderation status outranks recruiting. A pending card that is also recruiting shows 审核中, and
    // 招募中 appears only once moderation is neither pending nor rejected.
    val label = when {
        profile.moderationStatus == "pending" -> "审核中"
        profile.moderationStatus == "rejected" -> "未通过审核"
        profile.recruiting -> "招募中"
        else -> "已停止招募"
    }
    // For "image" the id is the picture index, narrowed back to Int. For "friend" and "accept" the
    // owner id is dropped because the model's methods take none. Any other kind does nothing.
    val onAction: (Long, String) -> Unit = { id, kind ->
        when (kind) {
            "image" -> onImage(profile.imageUrls, id.toInt())
            "friend" -> vm.requestFriend()
            "accept" -> vm.acceptFriend()
        }
    }
    // The list content receives vm.threads as its items. Its arguments follow
    // buildTeamupProfileList's order, without the scope.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        content = TeamupProfileLazyListContent(profile, label, author, vm, vm.threads, colors, onUser, type, onAction, meId),
    )
}

/**
 * The rows of the card page: header, CCW identity, works, then the message board. [onAction]
 * takes (index, "image") for a tapped picture and (owner id, "friend" / "accept") for the
 * friend buttons.
 */
internal fun buildTeamupProfileList(
    profile: TeamupProfile,
    label: String,
    author: TeamupAuthor,
    model: TeamupProfileViewModel,
    items: List<TeamupThread>,
    colors: KcColors,
    onUser: (Long) -> Unit,
    type: KcType,
    onAction: (Long, String) -> Unit,
    meId: Long?,
    scope: LazyListScope,
) = with(scope) {
    // The header is always the first row, with a fixed key so its scroll position survives
    // reloads.
    item(key = "head") { ProfileHeader(profile, label, author, model, onUser, onAction) }
    // The CCW identity row appears only when the author has a non-blank CCW student id.
    if (!author.ccwStudentOid.isNullOrBlank()) {
        item(key = "ccw") { ProfileCcwSection(author, type, colors) }
    }
    // The works card is added only when at least one CCW creation exists.
    if (profile.ccwCreations.isNotEmpty()) {
        item(key = "works") {
            SectionCard("共创代表作", Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()) {
                profile.ccwCreations.forEach { CcwCreationCard(it, Modifier.padding(top = 6.dp)) }
            }
        }
    }
    // The comments title is always present, even when the board is empty or failed to load.
    item(key = "comments-title") { ProfileCommentsTitle(profile, type, colors) }
    when {
        // The error row needs both an error and an empty model.comments. If comments were already
        // loaded and a later load fails, the existing threads stay visible. Thread keys are built
        // from the root comment id, so two threads with the same root id would break LazyColumn's
        // unique-key rule.
        model.commentsError != null && model.comments.isEmpty() -> item(key = "comments-error") { ProfileCommentsError(model) }
        items.isEmpty() -> item(key = "comments-empty") { with(ProfileBodyEmptyNote(type, colors)) { Note() } }
        else -> items(items, key = { "t-${it.root.id}" }) { thread ->
            with(ProfileBodyThreadCard(colors, thread, model, meId, profile, onUser)) { Card() }
        }
    }
    // A closing gap row keeps the last thread clear of the bottom bar.
    item(key = "tail") { with(ProfileBodyGap(colors)) { Gap() } }
}

/**
 * The card's top panel: an optional banner, the avatar with name and status line, the friend
 * button, headline, intro, skill and wanted tags, an image strip and the contact note.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileHeader(
    profile: TeamupProfile,
    label: String,
    author: TeamupAuthor,
    model: TeamupProfileViewModel,
    onUser: (Long) -> Unit,
    onAction: (Long, String) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(Modifier.fillMaxWidth().background(colors.panel)) {
        // The banner is drawn only when the card has a background URL, cropped to 140 dp high.
        profile.backgroundUrl?.let { RemoteImage(it, null, Modifier.fillMaxWidth().height(140.dp), ContentScale.Crop) }
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar opens the card owner's user page by profile.userId, not author.id.
                Box(Modifier.tap(scale = 0.94f) { onUser(profile.userId) }) {
                    Avatar(author.avatarUrl, profile.name, profile.userId, 48.dp)
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(profile.name, color = colors.text, style = type.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The time shown is updatedAt, falling back to createdAt when updatedAt is
                    // blank.
                    Text(
                        "$label · ${compactCount(profile.viewCount)} 浏览 · ${postTime(profile.updatedAt.ifBlank { profile.createdAt })}",
                        color = colors.subtle, style = type.caption,
                    )
                }
                // The friend button is hidden on the viewer's own card.
                if (!profile.isSelf) FriendAction(profile, model, onAction)
            }
            Text(profile.headline, Modifier.padding(top = 12.dp), color = colors.text, style = type.body, fontWeight = FontWeight.W600)
            // The intro passes through stripCcwLinks first and is dropped when nothing but blanks
            // remain.
            stripCcwLinks(profile.intro).takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.padding(top = 8.dp), color = colors.text, style = type.secondary)
            }
            if (profile.skills.isNotEmpty()) {
                Text("擅长", Modifier.padding(top = 12.dp), color = colors.subtle, style = type.group)
                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each skill tag pairs the skill's label with its level label.
                    profile.skills.forEach { SkillTag("${skillMeta(it.skill).label} · ${levelLabel(it.level)}") }
                }
            }
            if (profile.lookingFor.isNotEmpty()) {
                Text("想找", Modifier.padding(top = 12.dp), color = colors.subtle, style = type.group)
                FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Wanted skills show the label only, since they carry no level.
                    profile.lookingFor.forEach { SkillTag(skillMeta(it).label) }
                }
            }
            if (profile.imageUrls.isNotEmpty()) {
                Row(
                    Modifier.padding(top = 12.dp).fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each picture sends its list index as a Long through onAction. ProfileBody
                    // turns it back into an Int to open the viewer at that picture.
                    profile.imageUrls.forEachIndexed { i, url ->
                        RemoteImage(
                            url, null,
                            Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted)
                                .tap(scale = 0.97f) { onAction(i.toLong(), "image") },
                        )
                    }
                }
            }
            // The contact note is shown only when it is present and non-blank.
            profile.contactNote?.takeIf { it.isNotBlank() }?.let {
                Text("联系备注：$it", Modifier.padding(top = 12.dp), color = colors.muted, style = type.caption)
            }
        }
    }
}

/** Friend state with the card's owner: friends, my pending request, theirs to accept, or none. */
@Composable
private fun FriendAction(profile: TeamupProfile, model: TeamupProfileViewModel, onAction: (Long, String) -> Unit) {
    val colors = KcTheme.colors
    // Checks run in priority order. If the owner has a pending request to the viewer, 同意申请 shows
    // even when requestSent is also true.
    val (text, kind) = when {
        profile.isFriend -> "已是好友" to null
        model.incomingRequestId != null -> "同意申请" to "accept"
        model.requestSent -> "已申请" to null
        else -> "加好友" to "friend"
    }
    // The non-actionable states, friends and 已申请, are never tappable. The actionable ones are
    // blocked while a relation call is in flight, though their colours stay filled.
    val enabled = kind != null && !model.relationBusy
    Text(
        text,
        Modifier.tap(enabled, scale = 0.94f) { kind?.let { onAction(profile.userId, it) } }
            .clip(RoundedCornerShape(14.dp)).background(if (kind != null) colors.fill else colors.panelMuted)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (kind != null) colors.onFill else colors.subtle, style = KcTheme.type.secondary,
    )
}

@Composable
private fun SkillTag(text: String) {
    // An accent-tinted pill for one skill or wanted-skill label.
    val colors = KcTheme.colors
    Text(
        text, Modifier.clip(RoundedCornerShape(10.dp)).background(colors.accentSoft).padding(horizontal = 10.dp, vertical = 4.dp),
        color = colors.accent, style = KcTheme.type.caption,
    )
}

/** A titled panel card. */
@Composable
internal fun SectionCard(title: String, modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background and padding, so the panel colour follows the 14 dp
    // corners and the content sits inside them.
    val colors = KcTheme.colors
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(colors.panel).padding(14.dp)) {
        Text(title, color = colors.subtle, style = KcTheme.type.group, modifier = Modifier.padding(bottom = 6.dp))
        content()
    }
}

/** The author's CCW counts, each shown only when known. */
@Composable
internal fun ProfileCcwTagsContent(author: TeamupAuthor, type: KcType, colors: KcColors) {
    // Labels keep this fixed order, and any count that is null is skipped rather than shown as
    // zero.
    listOf(
        "关注" to author.ccwFollowing, "粉丝" to author.ccwFollowers, "获赞" to author.ccwLikes,
        "作品" to author.ccwCreations, "浏览" to author.ccwViews, "收藏" to author.ccwFavorites,
    ).forEach { (label, count) ->
        if (count != null) Text("$label ${wanCount(count)}", color = colors.muted, style = type.caption)
    }
}

/** One message: avatar, name and tags, reply prefix and text, time / 回复 / 删除, and likes. */
@Composable
internal fun BoardComment(
    comment: TeamupComment,
    model: TeamupProfileViewModel,
    meId: Long?,
    profile: TeamupProfile,
    rootSize: Int,
    onUser: (Long) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    var confirm by remember { mutableStateOf(false) }
    // The name falls back to "用户" plus the author id when the comment has no author. A signed-out
    // viewer (meId null) never gets the delete option.
    val name = comment.author?.displayName ?: "用户 ${comment.authorId}"
    // The writer and the card's owner may delete a message.
    val canDelete = meId != null && (comment.authorId == meId || profile.userId == meId)
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.tap(scale = 0.94f) { onUser(comment.authorId) }) {
            // rootSize is both the avatar size in dp and the marker for a reply. For example, 24
            // gives a 24 dp avatar and allows the reply prefix, while 36 does not.
            Avatar(comment.author?.avatarUrl, name, comment.authorId, rootSize.dp)
        }
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(name, Modifier.weight(1f, fill = false), color = colors.text, style = type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Marks messages written by the card's owner.
                if (comment.authorId == profile.userId) SmallTag("卡主", colors.accent, colors.accentSoft)
                if (comment.moderationStatus == "pending") SmallTag("审核中", colors.warn, colors.warn.copy(alpha = 0.14f))
            }
            // Only replies (the smaller avatars) name whom they answer.
            val prefix = if (rootSize < 30 && comment.parentId != null) comment.parentAuthor?.displayName?.let { "回复 @$it：" } else null
            // With no parent author name, the prefix is empty and only the content shows.
            Text((prefix ?: "") + comment.content, Modifier.padding(top = 2.dp), color = colors.text, style = type.body)
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(postTime(comment.createdAt), color = colors.subtle, style = type.caption)
                // Setting replyTo opens the bottom composer in reply mode, since
                // ProfileBottomActions shows the composer whenever replyTo is set.
                Text("回复", Modifier.tap(scale = 0.94f) { model.replyTo = comment }, color = colors.muted, style = type.caption)
                // Delete only raises the confirm flag, and the dialog below does the deleting.
                if (canDelete) Text("删除", Modifier.tap(scale = 0.94f) { confirm = true }, color = colors.muted, style = type.caption)
            }
        }
        // The whole icon-and-count column is the like target, which gives a larger tap area than
        // the icon alone.
        Column(
            Modifier.tap(scale = 0.9f) { model.toggleLike(comment) }.padding(start = 6.dp, top = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            KcIcon(
                if (comment.likedByMe) KcIcons.heart.duotone() else KcIcons.heart,
                tint = if (comment.likedByMe) colors.danger else colors.subtle, size = 18.dp,
            )
            // At zero likes only the heart shows.
            if (comment.likeCount > 0) {
                Text(compactCount(comment.likeCount), color = if (comment.likedByMe) colors.danger else colors.subtle, style = type.caption)
            }
        }
    }
    // Confirming closes the dialog before calling model.delete, so the dialog does not wait on the
    // request.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("要删除这条留言吗？", style = type.body) },
            confirmButton = {
                TextButton(onClick = { confirm = false; model.delete(comment) }) {
                    with(BoardCommentDeleteLabel(colors)) { DeleteText() }
                }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
        )
    }
}

/** Bottom bar: write a message (or a reply), and edit for one's own card. */
@Composable
private fun ProfileBottomActions(vm: TeamupProfileViewModel, profile: TeamupProfile, onEdit: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // The draft lives here and outlives each opening of the composer. Cancel does not clear it.
    val textState = remember { mutableStateOf("") }
    var composing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(colors.panel).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.border))
        // The composer opens either from 写留言 or from a reply tap that set replyTo, even while
        // composing is false.
        if (composing || vm.replyTo != null) {
            // A one-line preview of the message being answered, cut with an ellipsis.
            vm.replyTo?.let { r ->
                Text(
                    "回复 @${r.author?.displayName ?: "用户 ${r.authorId}"}：${r.content}",
                    Modifier.fillMaxWidth().background(colors.panelMuted).padding(horizontal = 16.dp, vertical = 6.dp),
                    color = colors.muted, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.weight(1f).heightIn(min = 40.dp).clip(RoundedCornerShape(20.dp))
                        .background(colors.panelMuted).padding(horizontal = 14.dp, vertical = 9.dp),
                ) {
                    if (textState.value.isEmpty()) Text("写下你的留言…", color = colors.subtle, style = type.body)
                    // The placeholder sits under the field and disappears once there is text. An
                    // edit that would push the text past 500 characters is dropped whole, so a
                    // paste that would make 510 leaves the text as it was.
                    BasicTextField(
                        value = textState.value,
                        onValueChange = { if (it.length <= 500) textState.value = it },
                        textStyle = type.body.copy(color = colors.text),
                        maxLines = 4,
                        cursorBrush = SolidColor(colors.accent),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Sending needs non-whitespace text and no send in progress, which blocks double
                // taps while a send is running.
                val ready = textState.value.isNotBlank() && !vm.sending
                Text(
                    "发送",
                    Modifier.padding(start = 8.dp).tap(ready, scale = 0.94f) {
                        // Runs in this composable's scope. It receives the draft state and a
                        // setter for composing, so the send step can clear or close the composer.
                        scope.launch { sendBottomActionsMessage(vm, textState) { composing = it } }
                    }.clip(RoundedCornerShape(16.dp)).background(if (ready) colors.fill else colors.panelMuted)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (ready) colors.onFill else colors.subtle, style = type.secondary,
                )
                // Cancel closes the composer and drops the reply target. The draft in textState is
                // left as it is.
                Text(
                    "取消",
                    Modifier.padding(start = 4.dp).tap(scale = 0.94f) { composing = false; vm.replyTo = null }.padding(8.dp),
                    color = colors.muted, style = type.secondary,
                )
            }
        } else {
            // The collapsed bar, which is just a prompt that opens the composer.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "写留言",
                    Modifier.weight(1f).tap(scale = 0.98f) { composing = true }.clip(RoundedCornerShape(20.dp))
                        .background(colors.panelMuted).padding(horizontal = 14.dp, vertical = 10.dp),
                    color = colors.subtle, style = type.body,
                )
                // Only the owner gets the edit button, which raises the screen's editing flag and
                // opens the editor dialog.
                if (profile.isSelf) {
                    Text(
                        "编辑名片",
                        Modifier.padding(start = 8.dp).tap(scale = 0.94f, onClick = onEdit).clip(RoundedCornerShape(16.dp))
                            .background(colors.fill).padding(horizontal = 14.dp, vertical = 8.dp),
                        color = colors.onFill, style = type.secondary,
                    )
                }
            }
        }
    }
}
