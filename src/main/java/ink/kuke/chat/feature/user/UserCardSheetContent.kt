/*
 * Renders the user card bottom sheet and the dialogs its buttons open. MemberCardSheet resolves
 * whether the viewer is looking at themselves, whether the conversation is a group, and the
 * viewer's role, then computes the management permissions. It creates every piece of mutable state
 * and hands it to UserCardSheetContent, which reads that state to draw the card and writes to it
 * from click handlers. A LaunchedEffect keyed on the user, the conversation and a reload counter
 * fills the profile, like and member state. Flags set by the tiles inside the sheet then open the
 * title, custom mute, removal and report dialogs, which are composed outside the sheet by
 * MemberCardSheet.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.contacts.ConfirmDialog
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.birthday.BirthdayMark
import ink.kuke.chat.feature.chat.Meta
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.presenceLabel
import ink.kuke.chat.feature.contacts.SmallButton
import ink.kuke.chat.feature.shop.rememberAvatarFrame
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.duotone
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.IntimacyRoute
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the user card bottom sheet: profile header, like button, bio, CCW and intimacy
 * rows, the main actions and (when not looking at oneself) the report / group management tiles.
 */
internal class UserCardSheetContent(
    private val isSelf: Boolean,
    private val canMute: Boolean,
    private val canChangeRole: Boolean,
    private val canRemove: Boolean,
    private val type: KcType,
    private val colors: KcColors,
    private val profileState: MutableState<Load<Profile>>,
    private val reloadState: MutableIntState,
    private val scope: CoroutineScope,
    private val api: UserApi,
    private val userId: Long,
    private val likeState: MutableState<LikeState?>,
    private val messageState: MutableState<String?>,
    private val pulseState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val member: GroupMember?,
    private val isGroup: Boolean,
    private val onDismiss: () -> Unit,
    private val nav: AppNav,
    private val graph: AppGraph,
    private val openBot: (Long) -> Unit,
    private val social: SocialApi,
    private val conversationId: Long?,
    private val memberState: MutableState<GroupMember?>,
    private val titleTextState: MutableState<String>,
    private val showTitleState: MutableState<Boolean>,
    private val showMuteState: MutableState<Boolean>,
    private val confirmRemoveState: MutableState<Boolean>,
    private val showReportState: MutableState<Boolean>,
    private val customMinutesState: MutableState<String>,
    private val showCustomMuteState: MutableState<Boolean>,
) {
    /**
     * Draws the whole card from the shared state holders. Every click handler writes back into
     * those same holders, so MemberCardSheet's dialogs and the next recomposition pick up each
     * change.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(column: ColumnScope) {
        Column(
            modifier = Modifier.navigationBarsPadding().padding(bottom = 16.dp),
        ) {
            // Reads the load state once, so all three branches (loading, failed, ready) see the
            // same snapshot during this composition.
            val load = profileState.value
            when (load) {
                Load.Loading -> Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                    Text("正在加载名片…", style = type.secondary, color = colors.muted)
                }
                is Load.Failed -> Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(load.message, style = type.secondary, color = colors.muted)
                    androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
                    // Bumping the counter, for example from 0 to 1, changes a key of the
                    // LaunchedEffect in MemberCardSheet, which restarts the profile load.
                    SmallButton("重试", Modifier, true) { reloadState.intValue = reloadState.intValue + 1 }
                }
                is Load.Ready -> {
                    val profile = load.value
                    // The 124dp header stacks an 80dp cover with an avatar pushed 40dp down, so
                    // the avatar's lower part hangs below the cover's bottom edge. The like pill
                    // is pinned to the bottom end of the same box.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).height(124.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(16.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // A non-blank cover URL is resolved through Meta.imageUrl and cropped
                            // to fill the box. A null or blank URL falls back to a gradient from
                            // the fill colour at 55% alpha to the full fill colour.
                            if (!profile.profileCoverUrl.isNullOrBlank()) {
                                AsyncImage(
                                    model = Meta.imageUrl(profile.profileCoverUrl),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Box(
                                    Modifier.fillMaxSize().background(
                                        Brush.linearGradient(listOf(colors.fill.copy(alpha = 0.55f), colors.fill)),
                                    ),
                                )
                            }
                        }
                        // An 86dp panel-coloured circle with 3dp inner padding leaves exactly
                        // 80dp, matching the avatar size passed below, so the avatar shows a 3dp
                        // ring around it.
                        Box(
                            modifier = Modifier
                                .padding(start = 8.dp, top = 40.dp)
                                .size(86.dp)
                                .background(colors.panel, CircleShape)
                                .padding(3.dp),
                        ) {
                            Avatar(
                                profile.avatarUrl,
                                profile.displayName,
                                profile.id,
                                80.dp,
                                frame = rememberAvatarFrame(profile.id, profile.cosmetics),
                            )
                        }
                        // The like pill is only for other users. likeState stays null until the
                        // load fills it, and while it is null the pill is not clickable and shows
                        // the profile's own count.
                        if (!isSelf) {
                            val liked = likeState.value
                            Row(
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(bottom = 4.dp)
                                    .height(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(colors.panel)
                                    .border(1.dp, colors.borderStrong, RoundedCornerShape(10.dp))
                                    .clickable(enabled = liked != null) {
                                        // Repeats the enabled condition so that liked is
                                        // smart-cast to non-null inside the handler.
                                        if (liked == null) return@clickable
                                        // When the server state says liking is not allowed, only
                                        // the reason text is shown and no request is made.
                                        if (!liked.canLike) {
                                            messageState.value = likeReasonText(liked.reason)
                                        } else {
                                            // The returned LikeState replaces the current one,
                                            // which updates the icon, count and label together.
                                            // pulseState is incremented only after api.like
                                            // returns, because a throw skips the rest of the
                                            // block.
                                            act(scope, busyState, messageState) {
                                                likeState.value = api.like(userId)
                                                pulseState.intValue += 1
                                            }
                                        }
                                    }
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null state or a false likedToday both count as not yet liked.
                                val done = liked?.likedToday == true
                                KcIcon(
                                    if (done) KcIcons.heart.duotone() else KcIcons.heart,
                                    if (done) colors.unread else colors.accent,
                                    size = 18.dp,
                                )
                                // The count falls back in order: the like state's count, then the
                                // profile's count, then 0. For example, with the like state still
                                // null and profileLikeCount = 12, the pill shows "12".
                                Text(
                                    text = (liked?.likeCount ?: profile.profileLikeCount ?: 0).toString(),
                                    modifier = Modifier.padding(start = 6.dp),
                                    style = type.secondary,
                                    color = colors.text,
                                    fontWeight = FontWeight.W700,
                                )
                                Text(
                                    if (done) "已赞" else "赞 TA",
                                    modifier = Modifier.padding(start = 4.dp),
                                    style = type.secondary,
                                    color = colors.muted,
                                )
                            }
                        }
                    }
                    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // The weight uses fill = false, so a long name shrinks and gets an
                            // ellipsis instead of pushing the chips after it out of the row.
                            Text(
                                profile.displayName,
                                modifier = Modifier.weight(1f, fill = false),
                                color = colors.text,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.W800,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            BirthdayMark(profile.isBirthdayToday, 18.dp)
                            LevelChip(profile.accountLevel)
                            val jury = profile.juryBadge
                            if (jury != null) {
                                // "senior" and "regular" map to their own labels, and any other
                                // non-null badge value gets the third label.
                                val juryLabel = if (jury == "senior") "资深风纪委员" else if (jury == "regular") "风纪委员" else "见习风纪委员"
                                RoleChip(juryLabel, true)
                            }
                            // The role chip appears only in a group and only for roles other than
                            // "member". The text comes from roleLabel.
                            if (member != null && isGroup && member.role != "member") {
                                RoleChip(roleLabel(member.role), false, false, true)
                            }
                            FriendBadgeMark(profile.id, 18.dp, graph = graph)
                        }
                        androidx.compose.foundation.layout.Spacer(Modifier.height(2.dp))
                        // presenceLabel takes a User, so a minimal User is built from just the id
                        // and the two presence fields.
                        Text(
                            "@${profile.username} · ${presenceLabel(User(id = profile.id, presenceStatus = profile.presenceStatus, presenceText = profile.presenceText))}",
                            style = type.caption,
                            color = colors.muted,
                        )
                        // This row is added only when it will hold at least one chip: a non-blank
                        // title or a mute. The inner checks then decide which chips appear.
                        if (member != null && isGroup && (!member.title.isNullOrBlank() || member.isMuted)) {
                            androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                val t = member.title
                                if (t != null && t.isNotBlank()) {
                                    RoleChip(t, false, false, false)
                                }
                                if (member.isMuted) {
                                    RoleChip("已禁言", false, true, false)
                                }
                            }
                        }
                        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                        // The tagline wins over the bio, and a blank value counts as absent. When
                        // both are missing, the placeholder is drawn in the subtle colour at
                        // normal weight instead of bold body text.
                        val tagline = profile.profileTagline?.takeIf { it.isNotBlank() } ?: profile.bio?.takeIf { it.isNotBlank() }
                        Text(
                            text = tagline ?: "这个人很神秘，还没有简介",
                            style = type.body.copy(lineHeight = TextUnit.Unspecified),
                            color = if (tagline == null) colors.subtle else colors.text,
                            fontWeight = if (tagline == null) FontWeight.W400 else FontWeight.W600,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shown only when ccwBound is set. A null follower or like count is shown
                        // as a dash, and any other value goes through compactNumber.
                        if (profile.ccwBound) {
                            Row(
                                modifier = Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colors.panelMuted)
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RoleChip("CCW", false, false, true)
                                val fans = profile.ccwFollowers?.let { compactNumber(it) } ?: "–"
                                val likes = profile.ccwLikes?.let { compactNumber(it) } ?: "–"
                                Text(
                                    "粉丝 $fans · 获赞 $likes",
                                    modifier = Modifier.padding(start = 10.dp).weight(1f),
                                    style = type.secondary,
                                    color = colors.text,
                                    fontWeight = FontWeight.W600,
                                )
                            }
                        }
                        // The bond is looked up by profile id in the map that IntimacyCache.bonds
                        // emits. Collecting it here means a later cache update redraws this row
                        // while the sheet is open.
                        val bond = IntimacyCache.bonds.collectAsStateWithLifecycle().value[profile.id]
                        if (!isSelf && bond != null) {
                            // The row is hidden for oneself and for a user with no cached bond. A
                            // tap closes the sheet first, then navigates to the intimacy screen.
                            Row(
                                modifier = Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth()
                                    .height(40.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colors.unread.copy(alpha = 0.08f))
                                    .clickable { onDismiss(); nav.go(IntimacyRoute(profile.id)) }
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                KcIcon(KcIcons.heartHandshake, colors.unread, size = 17.dp)
                                Text("亲密度", style = type.secondary, color = colors.muted, modifier = Modifier.padding(start = 8.dp))
                                // With a level name this reads, for example, "Lv.3 · name". With a
                                // blank name it is just "Lv.3".
                                Text(
                                    if (bond.levelName.isNotBlank()) "Lv.${bond.level} · ${bond.levelName}" else "Lv.${bond.level}",
                                    style = type.secondary,
                                    color = colors.text,
                                    fontWeight = FontWeight.W700,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.padding(start = 6.dp).weight(1f),
                                )
                                // The daily gain is shown only when it is positive, so 0 adds
                                // nothing to the row.
                                if (bond.todayGained > 0) {
                                    Text("今日 +${bond.todayGained}", style = type.caption, color = colors.unread, modifier = Modifier.padding(end = 4.dp))
                                }
                                KcIcon(KcIcons.chevron, colors.subtle, size = 16.dp)
                            }
                        }
                    }
                    androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A tap always dismisses the sheet first. It then opens the bot for a bot
                        // profile or the user page otherwise, and the icon and label switch on the
                        // same isBot flag.
                        Row(
                            modifier = Modifier
                                .height(42.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.panel)
                                .border(1.dp, colors.borderStrong, RoundedCornerShape(12.dp))
                                .clickable {
                                    onDismiss()
                                    if (profile.isBot) openBot(userId) else nav.go(UserRoute(userId))
                                }
                                .padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            KcIcon(
                                if (profile.isBot) KcIcons.bot else KcIcons.home,
                                colors.text,
                                size = 18.dp,
                            )
                            Text(
                                if (profile.isBot) "查看机器人" else "个人主页",
                                modifier = Modifier.padding(start = 8.dp),
                                style = type.rowTitle,
                                color = colors.text,
                                fontWeight = FontWeight.W700,
                            )
                        }
                        // Hidden when viewing oneself, and disabled while busyState is set.
                        // openUserChat runs inside act and passes back a chat id. Only then is the
                        // sheet dismissed and the chat route opened.
                        if (!isSelf) {
                            Row(
                                modifier = Modifier
                                    .height(42.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(colors.fill)
                                    .clickable(enabled = !busyState.value) {
                                        act(scope, busyState, messageState) { openUserChat(social, userId) { chatId ->
                                            onDismiss()
                                            nav.go(ChatRoute(chatId))
                                        } }
                                    }
                                    .padding(horizontal = 22.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                KcIcon(KcIcons.message, colors.onFill, size = 18.dp)
                                Text(
                                    "发消息",
                                    modifier = Modifier.padding(start = 8.dp),
                                    style = type.rowTitle,
                                    color = colors.onFill,
                                    fontWeight = FontWeight.W700,
                                )
                            }
                        }
                    }
                    // Shows whatever text the like check, the actions or the report callback last
                    // wrote into messageState. Null hides the line.
                    val message = messageState.value
                    if (message != null) {
                        Text(
                            message,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                            style = type.caption,
                            color = colors.muted,
                        )
                    }
                    // The section heading switches to the group-management wording when at least
                    // one of the three permissions is held. Otherwise it is the generic "more"
                    // heading.
                    if (!isSelf) {
                        Text(
                            if (!canMute && !canChangeRole && !canRemove) "更多" else "群管操作",
                            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
                            style = type.group,
                            color = colors.muted,
                        )
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                            // Poke is offered to every other user and is disabled while a request
                            // runs. The actual sending is delegated to openAndPoke, together with
                            // the conversation id, which may be null.
                            ActionTile(KcIcons.poke, "戳一戳", Modifier.weight(1f), enabled = !busyState.value) {
                                act(scope, busyState, messageState) {
                                    // Without a conversation a direct one is opened first; either
                                    // way the status message names the poked user.
                                    openAndPoke(conversationId, social, userId, api, profile, messageState)
                                }
                            }
                            // The admin toggle and the title tile appear only with canChangeRole,
                            // which MemberCardSheet grants to the group owner alone, and only once
                            // member data is loaded.
                            if (canChangeRole && member != null) {
                                val isAdmin = member.role == "admin"
                                ActionTile(
                                    if (isAdmin) KcIcons.shield else KcIcons.shieldCheck,
                                    if (isAdmin) "取消管理员" else "设为管理员",
                                    Modifier.weight(1f),
                                ) {
                                    // toggleAdmin is given the current member and memberState,
                                    // along with messageState for any status text.
                                    act(scope, busyState, messageState) {
                                        val role = if (member.role == "admin") "member" else "admin"
                                        toggleAdmin(api, conversationId, userId, member, memberState, messageState)
                                    }
                                }
                                // Pre-fills the title field with the current title, or empty when
                                // there is none, before raising the flag that makes
                                // MemberCardSheet show the title dialog.
                                ActionTile(KcIcons.badgeCheck, "群头衔", Modifier.weight(1f)) {
                                    titleTextState.value = member.title ?: ""
                                    showTitleState.value = true
                                }
                            }
                            if (canMute && member != null) {
                                // A muted member gets a direct unmute request. Otherwise the tile
                                // toggles showMuteState, which reveals or hides the mute option
                                // row below.
                                if (member.isMuted) {
                                    ActionTile(KcIcons.volume, "解除禁言", Modifier.weight(1f)) {
                                        act(scope, busyState, messageState) {
                                            unmuteMember(api, conversationId, userId, memberState, messageState)
                                        }
                                    }
                                } else {
                                    ActionTile(KcIcons.muted, "禁言", Modifier.weight(1f)) {
                                        showMuteState.value = !showMuteState.value
                                    }
                                }
                            }
                            // Only raises the confirmation flag. The removal itself runs from the
                            // ConfirmDialog in MemberCardSheet.
                            if (canRemove) {
                                ActionTile(KcIcons.trash, "移出", Modifier.weight(1f), colors.danger) {
                                    confirmRemoveState.value = true
                                }
                            }
                            ActionTile(KcIcons.flag, "举报", Modifier.weight(1f), colors.danger) {
                                showReportState.value = true
                            }
                        }
                        // The option row needs both the toggle and canMute, so it stays hidden if
                        // the mute permission is gone.
                        if (showMuteState.value && canMute) {
                            FlowRow(
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Opens the dialog for entering a custom mute duration.
                                SmallButton("自定义") {
                                    // Clears any earlier entry so the custom mute dialog always
                                    // opens with an empty field.
                                    customMinutesState.value = ""
                                    showCustomMuteState.value = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The member card that a tap on an avatar opens: [UserCardSheetContent] in a bottom sheet, with the
 * group title, custom mute, removal and report dialogs its tiles open. The owner manages everyone
 * but the owner and alone sets roles and titles; an admin manages plain members.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberCardSheet(graph: AppGraph, userId: Long, conversationId: Long?, onDismiss: () -> Unit) {
    // Theme values, navigation and the coroutine scope are read once here and passed into the
    // sheet content and the dialog buttons.
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // Keyed on graph, so both API wrappers survive recomposition and are rebuilt only when a
    // different graph is passed.
    val api = remember(graph) { UserApi(graph.api) }
    val social = remember(graph) { SocialApi(graph.api) }
    val openBot = rememberOpenBotForUser(graph)
    // Compares the signed-in user's id with the card's id. A missing session makes this false.
    val isSelf = graph.session.session.value?.user?.id == userId
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // The conversation is looked up in the collected list. A null id or an id not in the list
    // means the card is treated as outside a group, with the viewer's role defaulting to "member".
    val conversation = conversationId?.let { id -> conversations.firstOrNull { it.id == id } }
    val isGroup = conversation?.isGroup == true
    val myRole = conversation?.myRole ?: "member"
    // The cache slot is keyed by userProfileCacheKey(userId), so each user has a separate cached
    // profile.
    val profileCache = remember(graph, userId) { graph.screenCache.slot<Profile>(userProfileCacheKey(userId)) }
    // A cached profile starts the card in Ready, so the card appears at once while the effect
    // refreshes it. Without a cached profile it starts in Loading.
    val profile = remember { mutableStateOf<Load<Profile>>(profileCache.get()?.let { Load.Ready(it) } ?: Load.Loading) }
    val reload = remember { mutableIntStateOf(0) }
    // The like, member, dialog and busy holders start empty or false. The load effect and the
    // sheet's click handlers fill them in later.
    val like = remember { mutableStateOf<LikeState?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pulse = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val member = remember { mutableStateOf<GroupMember?>(null) }
    val titleText = remember { mutableStateOf("") }
    val showTitle = remember { mutableStateOf(false) }
    val showMute = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val customMinutes = remember { mutableStateOf("") }
    val showCustomMute = remember { mutableStateOf(false) }

    // Reruns when the user, the conversation, the group flag or the reload counter changes.
    // userCardSheetLoad receives the state holders it fills, including the cache slot.
    LaunchedEffect(userId, conversationId, isGroup, reload.intValue) {
        userCardSheetLoad(isSelf, api, userId, conversationId, isGroup, profile, profileCache, like, member)
    }
    val m = member.value
    // The target must be another user whose member data is loaded and who is not the owner. The
    // owner may manage any such member, while an admin only manages plain members. For example, an
    // admin viewing another admin gets false, and the owner viewing an admin gets true.
    val canManage = isGroup && !isSelf && m != null && m.role != "owner" &&
        (myRole == "owner" || (myRole == "admin" && m.role == "member"))
    // The name used in the removal and report texts falls back to a generic label until the
    // profile is Ready.
    val name = (profile.value as? Load.Ready)?.value?.displayName ?: "该成员"

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.panel,
    ) {
        // canManage is passed as both canMute and canRemove, and canChangeRole additionally
        // requires the owner role. The content object is rebuilt on each recomposition and invoked
        // with the sheet's ColumnScope.
        UserCardSheetContent(
            isSelf, canManage, canManage && myRole == "owner", canManage, type, colors, profile, reload, scope, api,
            userId, like, message, pulse, busy, m, isGroup, onDismiss, nav, graph, openBot, social, conversationId,
            member, titleText, showTitle, showMute, confirmRemove, showReport, customMinutes, showCustomMute,
        )(this)
    }
    // The dialogs are composed outside ModalBottomSheet and appear only while the flags set by the
    // sheet's tiles are true. The title dialog gets member and message so that SaveTitleButton can
    // write to them.
    if (showTitle.value) AlertDialog(
        onDismissRequest = { showTitle.value = false },
        confirmButton = { SaveTitleButton(scope, api, conversationId, userId, showTitle, titleText, member, message, busy, colors) },
        dismissButton = { UserCardSheetCancelButton(showTitle, colors) },
        title = { UserCardSheetTitleLabel(type, colors) },
        text = { UserCardSheetTitleField(titleText) },
        containerColor = colors.panel,
    )
    // The confirm button also receives showMute, alongside the minutes text, member, message and
    // busy state.
    if (showCustomMute.value) AlertDialog(
        onDismissRequest = { showCustomMute.value = false },
        confirmButton = { CustomMuteConfirmButton(scope, api, conversationId, userId, customMinutes, showCustomMute, showMute, member, message, busy, colors) },
        dismissButton = { CancelMuteButton(showCustomMute, colors) },
        title = { CustomMinutesTitle(type, colors) },
        text = { CustomMinutesField(customMinutes) },
        containerColor = colors.panel,
    )
    // The removal action gets graph and onDismiss as well as the confirm flag. Cancelling only
    // clears the flag.
    if (confirmRemove.value) ConfirmDialog(
        "移出群聊", "确定把「$name」移出本群吗？", "移出", true,
        UserCardSheetRemoveMemberAction(confirmRemove, api, conversationId, userId, graph, onDismiss, scope, busy, message),
        { confirmRemove.value = false },
    )
    // When the report sheet reports back, it is closed and its message is stored in messageState,
    // which shows it on the card's status line.
    if (showReport.value) ReportUserSheet(api, userId, name, conversationId, { showReport.value = false }) { msg ->
        showReport.value = false
        message.value = msg
    }
}
