/*
 * Renders a user's profile page, used both for the signed-in user's own page and for other users'
 * pages. UserScreen first fills its many MutableState holders from a cached UserSnapshot, or from
 * a separately cached Profile, so content can appear before any network reply. loadAll then
 * refreshes those same holders with parallel requests and writes both cache slots back.
 * ProfileHeader draws the cover, the overlapping card and avatar, and the stat counters, and
 * PostCard draws each post. openChat and openGift run the chat and gift actions behind toast and
 * busy guards.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.birthday.BirthdayMark
import ink.kuke.chat.feature.bots.rememberOpenBotForUser
import ink.kuke.chat.feature.contacts.ErrorRetry
import ink.kuke.chat.feature.contacts.Load
import ink.kuke.chat.feature.contacts.LoadingBox
import ink.kuke.chat.feature.contacts.SocialApi
import ink.kuke.chat.feature.contacts.ToastHost
import ink.kuke.chat.feature.contacts.ToastState
import ink.kuke.chat.feature.contacts.presenceLabel
import ink.kuke.chat.feature.contacts.relativeTime
import ink.kuke.chat.feature.contacts.rememberToast
import ink.kuke.chat.feature.gifts.GiftRecipient
import ink.kuke.chat.feature.gifts.GiftSendSheet
import ink.kuke.chat.feature.gifts.Gifts
import ink.kuke.chat.feature.shop.rememberAvatarFrame
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.PostRoute
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 用户资料页：自己 / 他人共用。资料头 + 操作区 + 羁绊 / 火花 / 礼物 + 动态列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserScreen(graph: AppGraph, userId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    // Both API wrappers are remembered against graph, so a recomposition reuses them and they are
    // rebuilt only when the graph instance changes.
    val api = remember(graph) { UserApi(graph.api) }
    val social = remember(graph) { SocialApi(graph.api) }
    val toast = rememberToast()

    // With no session, the left side is null and can never equal userId, so the page is treated as
    // someone else's.
    val isSelf = graph.session.session.value?.user?.id == userId
    // The State object itself is kept because it is handed to ProfileItemContent, while the
    // delegated bonds is used for the per-profile lookup further down.
    val bondsState = IntimacyCache.bonds.collectAsStateWithLifecycle()
    val bonds by bondsState
    // 先用缓存的上次快照填充，随后的 LaunchedEffect 静默刷新
    val userCache = remember(graph, userId) { graph.screenCache.slot<UserSnapshot>("user.$userId") }
    // The snapshot is read once per slot and then remembered, so later recompositions do not read
    // the cache again and do not reset state that loadAll has already updated.
    val snapshot = remember(userCache) { userCache.get() }
    // 资料本体单独缓存
    val profileSlot = remember(graph, userId) { graph.screenCache.slot<Profile>(userProfileCacheKey(userId)) }
    // The initial profile comes from the snapshot first, then from the standalone profile slot,
    // and only falls to Loading when neither holds a value. The full-screen spinner therefore
    // appears only on a first visit with an empty cache.
    val profile = remember { mutableStateOf<Load<Profile>>((snapshot?.profile ?: profileSlot.get())?.let { Load.Ready(it) } ?: Load.Loading) }
    val stats = remember { mutableStateOf(snapshot?.stats) }
    // Posts have no separate cache, so a profile found only in profileSlot still starts with posts
    // in Loading.
    val posts = remember { mutableStateOf<Load<List<ProfilePost>>>(snapshot?.posts?.let { Load.Ready(it) } ?: Load.Loading) }
    val likeEntry = remember { mutableStateOf(snapshot?.like) }
    // Friend and pending flags default to false until a snapshot or loadAll supplies real values.
    val isFriend = remember { mutableStateOf(snapshot?.isFriend ?: false) }
    val isPending = remember { mutableStateOf(snapshot?.isPending ?: false) }
    val refreshing = remember { mutableStateOf(false) }
    // Shared with openChat so that repeated taps during an open-direct request are ignored.
    val busy = remember { mutableStateOf(false) }
    val pulse = remember { mutableIntStateOf(0) }
    var reporting by remember { mutableStateOf(false) }
    // 送礼弹层开关
    val giftTo = remember { mutableStateOf(false) }
    val openBotForUser = rememberOpenBotForUser(graph)
    val giftCatalog = Gifts.catalog.collectAsStateWithLifecycle()
    // 实时魅力值
    val charmLive = Gifts.charm.collectAsStateWithLifecycle()
    // Keyed on Unit, so the gift catalog is requested once for as long as this screen stays in
    // composition.
    LaunchedEffect(Unit) { Gifts.ensureCatalog(graph) }

    // This reruns when userId changes. The silent load leaves any cached content on screen if a
    // request fails.
    LaunchedEffect(userId) {
        IntimacyCache.start(graph)
        loadAll(profile, posts, api, userId, isSelf, social, stats, likeEntry, isFriend, isPending, userCache, profileSlot, silent = true)
    }

    Box(Modifier.fillMaxSize().background(colors.chat)) {
        when (val p = profile.value) {
            // Reached only when neither cache had a profile and the first load has not finished
            // yet.
            Load.Loading -> LoadingBox("正在加载资料…")
            is Load.Failed -> ErrorRetry(p.message, { scope.launch { loadAll(profile, posts, api, userId, isSelf, social, stats, likeEntry, isFriend, isPending, userCache, profileSlot, silent = false) } })
            is Load.Ready -> {
                val prof = p.value
                // On pull, refreshing is set to true before the silent load and cleared after it
                // returns. loadAll wraps every fetch in runCatching, so a failed request does not
                // stop the flag from being cleared.
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshing.value = true; loadAll(profile, posts, api, userId, isSelf, social, stats, likeEntry, isFriend, isPending, userCache, profileSlot, silent = true); refreshing.value = false } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The 32dp bottom padding keeps the last post clear of the screen edge.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
                        // Fixed string keys let each section keep its item state when the optional
                        // rows above it appear or disappear.
                        item(key = "head") {
                            ProfileItemContent(prof, isSelf, stats, bondsState, isFriend, charmLive, giftCatalog, nav, colors, scope, social, userId, toast, api, busy, likeEntry, pulse)(this)
                        }
                        // Action chips appear only on other users' pages. For a bot, the chat chip
                        // opens the bot flow and the gift chip is left out.
                        if (!isSelf) item(key = "actions") {
                            ActionRow(colors) {
                                // 私聊
                                ActionChip("私聊", KcIcons.message, colors) { if (prof.isBot) openBotForUser(userId) else openChat(scope, busy, social, userId, toast) { nav.go(ChatRoute(it)) } }
                                // 赠礼物：机器人不可送
                                if (!prof.isBot) ActionChip("赠礼", KcIcons.gift, colors) { openGift(toast, scope, graph, giftTo, prof) }
                                // Only raises the flag. The report sheet below is composed while
                                // that flag is true.
                                ActionChip("举报", KcIcons.warning, colors) { reporting = true }
                            }
                        }
                        // The bond comes from the shared intimacy map, keyed by profile id. It
                        // stays null until IntimacyCache has an entry for this user.
                        val bond = bonds[prof.id]
                        // 羁绊条，点开进入羁绊页
                        if (!isSelf && isFriend.value && bond != null) item(key = "bond") {
                            // The bond bar needs three things: the page belongs to someone else,
                            // the viewer is a friend, and a bond record exists.
                            FriendBondRow(colors, nav, prof, type, bond)(this)
                        }
                        // The spark row needs only friendship, not a bond record.
                        if (!isSelf && isFriend.value) item(key = "spark") { SparkRowItem(graph, prof)(this) }
                        // 收到的礼物
                        item(key = "gifts") { GiftWallItem(graph, prof, isSelf, toast, scope, charmLive, giftTo)(this) }
                        item(key = "posts-title") { PostsLabel(type, colors)(this) }
                        // Posts load separately from the profile, so a ready profile can still sit
                        // above a loading or failed post section.
                        when (val pl = posts.value) {
                            Load.Loading -> item(key = "posts-loading") { PostsLoadingLabel(type, colors)(this) }
                            is Load.Failed -> failedPostsItem(pl, type, colors, scope, api, userId, toast, posts)
                            is Load.Ready -> {
                                val list = pl.value
                                // An empty list shows a single placeholder item. Otherwise each
                                // post gets the stable key "p" plus its id, for example "p17".
                                if (list.isEmpty()) emptyPostsItem(isSelf, type, colors)
                                else items(list, key = { "p${it.id}" }) { post -> PostCard(post, isSelf) { nav.go(PostRoute(post.id)) } }
                            }
                        }
                    }
                }
            }
        }
        // 顶部按钮（覆在封面上）：返回
        val int = rememberInteraction()
        // The back button is declared after the list so it draws on top of the cover. It is a 40dp
        // circle with a 32% black fill. The default ripple is turned off, and pressScale supplies
        // the press feedback.
        Box(Modifier.statusBarsPadding().padding(start = 8.dp, top = 6.dp).size(40.dp).pressScale(int, 0.9f).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.32f)).clickable(interactionSource = int, indication = null) { nav.back() },
            contentAlignment = Alignment.Center) { KcIcon(KcIcons.chevronLeft, tint = Color.White, size = 22.dp, contentDescription = "返回") }
        // Placed last in the Box so toasts appear above the list and the back button.
        ToastHost(toast)
    }

    // 举报
    if (reporting) ReportUserSheet(api, userId, (profile.value as? Load.Ready<Profile>)?.value?.displayName ?: "该用户", null,
        { reporting = false }) { msg -> reporting = false; toast.show(msg) }

    // 送礼弹层：收礼方为当前资料页用户
    (profile.value as? Load.Ready<Profile>)?.value?.let { user ->
        if (giftTo.value) {
            // Collects the "sku" string from each cosmetics value that is a JSON object with a
            // primitive "sku" field, and skips every other value. For example,
            // {"frame":{"sku":"f1"},"n":3} yields {"f1"}, and null cosmetics yield an empty set.
            val ownedSkus = user.cosmetics?.values
                ?.mapNotNull { ((it as? JsonObject)?.get("sku") as? JsonPrimitive)?.content }
                ?.toSet() ?: emptySet()
            // The sheet is composed only while giftTo is true and a profile is ready. Dismissing
            // it clears giftTo.
            GiftSendSheet(
                graph,
                GiftRecipient(user.id, user.displayName, user.avatarUrl, user.isBirthdayToday, ownedSkus),
                null,
                null,
                { giftTo.value = false },
            )
        }
    }
}

/** 封面头：高 236 封面 + 顶部 24 圆角资料卡 + 重叠头像 + 名 + meta + 简介 + 数字统计。 */
@Composable
internal fun ProfileHeader(
    profile: Profile,
    isSelf: Boolean,
    stats: PostStats?,
    bond: FriendBond?,
    showBadge: Boolean,
    extraStat: Pair<String, String>? = null,
    actions: @Composable () -> Unit = {},
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    // The layout geometry works out as follows. The card starts 40dp above the bottom of the 236dp
    // cover, at 196dp. The 92dp avatar is positioned relative to that edge.
    val coverHeight = 236.dp
    val overlap = 40.dp
    val avatarSize = 92.dp
    // When this is null, only the fill gradient behind it is drawn.
    val cover = Endpoints.absolute(profile.profileCoverUrl)
    Box(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().height(coverHeight)
                .background(Brush.verticalGradient(listOf(colors.fill, colors.fill.copy(alpha = 0.55f))))
        ) {
            if (cover != null) {
                // The empty loading and error slots leave the gradient visible until an image
                // arrives, and also after a load failure.
                SubcomposeAsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    loading = {},
                    error = {},
                    contentScale = ContentScale.Crop,
                )
            }
            // This scrim darkens the top of the cover under the back button and the bottom under
            // the white stat text, and leaves the middle band from 30% to 55% untouched.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = 0.28f),
                        0.3f to Color.Transparent,
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.55f),
                    )
                )
            )
        }
        val cardTop = coverHeight - overlap
        Column(
            Modifier.fillMaxWidth().padding(top = cardTop)
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(colors.panel)
                .padding(horizontal = 16.dp)
        ) {
            // This row reserves 46 + 12 = 58dp beside the avatar's lower half. Actions are pushed
            // to the end so they do not sit under the avatar.
            Row(
                Modifier.fillMaxWidth().height(avatarSize / 2 + 10.dp + 2.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill=false lets a long name shrink and ellipsize while the birthday,
                // level and badge marks keep their size.
                Text(
                    profile.displayName,
                    Modifier.weight(1f, fill = false),
                    color = colors.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = type.display.copy(fontSize = 22.sp),
                )
                BirthdayMark(profile.isBirthdayToday, 18.dp)
                Spacer(Modifier.width(8.dp))
                LevelChip(profile.accountLevel)
                if (showBadge) {
                    Spacer(Modifier.width(6.dp))
                    FriendBadgeMark(profile.id, 18.dp)
                }
            }
            Spacer(Modifier.height(2.dp))
            // Produces text like "@name · 机器人 · <presence>". Your own page shows "我" in place of
            // the presence label.
            Text(
                "@" + profile.username + (if (profile.isBot) " · 机器人" else "") + " · " + (if (isSelf) "我" else presenceLabelOf(profile)),
                color = colors.muted,
                style = type.caption,
            )
            // 签名优先，其次简介
            val tagline = profile.profileTagline?.takeIf { it.isNotBlank() } ?: profile.bio?.takeIf { it.isNotBlank() }
            Spacer(Modifier.height(8.dp))
            // With no non-blank tagline or bio, placeholder text is shown in the subtler color.
            Text(
                tagline ?: "这个人很神秘，还没有简介",
                color = if (tagline == null) colors.subtle else colors.text,
                style = type.body,
            )
            // Null and blank title or location values are dropped, and the line is hidden when
            // both are dropped.
            val meta = listOfNotNull(profile.profileTitle, profile.profileLocation).filter { it.isNotBlank() }
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(meta.joinToString(" · "), color = colors.muted, style = type.caption)
            }
            Spacer(Modifier.height(14.dp))
        }
        // The top padding is 196 - 70 = 126dp, which puts the counters over the cover just above
        // the card. That is why the text is white with a shadow.
        Row(
            Modifier.align(Alignment.TopEnd).padding(top = cardTop - 70.dp, end = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            val stat: @Composable (String, String) -> Unit = { v, l ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    val shadow = Shadow(Color.Black.copy(alpha = 0.45f), Offset(0f, 1f), 6f)
                    Text(v, color = Color.White, style = type.number.copy(fontSize = 18.sp, shadow = shadow))
                    Text(l, color = Color.White.copy(alpha = 0.9f), style = type.caption.copy(shadow = shadow))
                }
            }
            // When ccwBound is set, the counts come from the profile's own fields, with null shown
            // as 0. Otherwise they come from stats, with "–" shown until stats arrive.
            if (profile.ccwBound) {
                stat(shortCount(profile.ccwFollowing ?: 0), "关注")
                stat(shortCount(profile.ccwFollowers ?: 0), "粉丝")
                stat(shortCount(profile.ccwLikes ?: 0), "获赞")
            } else {
                stat(stats?.let { shortCount(it.postCount) } ?: "–", "动态")
                stat(stats?.let { shortCount(it.likeCount) } ?: "–", "获赞")
                stat(stats?.let { shortCount(it.commentCount) } ?: "–", "评论")
            }
            // The profile-like counter appears only when the server sends a value. An extra stat
            // from the caller is always placed last.
            profile.profileLikeCount?.let { stat(shortCount(it), "资料赞") }
            extraStat?.let { (v, l) -> stat(v, l) }
        }
        // The box is 100dp tall and starts at 196 - 46 = 150dp. The 4dp padding leaves the 92dp
        // avatar at 154 to 246dp, so it straddles the card's top edge.
        Box(
            Modifier.padding(start = 16.dp, top = cardTop - avatarSize / 2)
                .size(avatarSize + 8.dp)
                .background(colors.panel, CircleShape)
                .padding(4.dp)
        ) {
            // The avatar frame is looked up from this profile's cosmetics.
            Avatar(profile.avatarUrl, profile.displayName, profile.id, avatarSize, frame = rememberAvatarFrame(profile.id, profile.cosmetics))
        }
    }
}

/**
 * Builds a User with only id and presence fields so that the shared contacts presenceLabel can
 * format them.
 */
private fun presenceLabelOf(profile: Profile): String =
    presenceLabel(User(id = profile.id, presenceStatus = profile.presenceStatus, presenceText = profile.presenceText))

/** 单条动态卡：置顶标识 + 正文（4 行）+ 图片数 + 时间、审核状态（仅自己可见）与互动数。 */
@Composable
internal fun PostCard(post: ProfilePost, isSelf: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panel)
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        // The pinned label shows whenever pinnedAt is non-null, whatever its value.
        if (post.pinnedAt != null) {
            Text("置顶", color = colors.accent, fontWeight = FontWeight.W600, style = type.caption)
        }
        // Blank text becomes "[图片]" when the post has images, and "（没有文字）" otherwise.
        val content = post.content.ifBlank { if (post.imageUrls.isNotEmpty()) "[图片]" else "（没有文字）" }
        Text(content, color = colors.text, overflow = TextOverflow.Ellipsis, maxLines = 4, style = type.body)
        if (post.imageUrls.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text("${post.imageUrls.size} 张图片", color = colors.muted, style = type.caption)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(relativeTime(post.createdAt), color = colors.subtle, style = type.caption)
            // Moderation state is shown only to the author. The value "pending" reads 审核中, and any
            // other value that is not "approved" reads 未通过审核.
            if (isSelf && post.moderationStatus != "approved") {
                Spacer(Modifier.width(8.dp))
                Text(
                    if (post.moderationStatus == "pending") "审核中" else "未通过审核",
                    color = colors.warn,
                    style = type.caption,
                )
            }
            // This weighted spacer pushes the like and comment counts to the end of the row.
            Spacer(Modifier.weight(1f))
            KcIcon(KcIcons.heart, tint = colors.subtle, size = 14.dp)
            Spacer(Modifier.width(3.dp))
            Text(post.likeCount.toString(), color = colors.muted, style = type.caption)
            Spacer(Modifier.width(12.dp))
            KcIcon(KcIcons.message, tint = colors.subtle, size = 14.dp)
            Spacer(Modifier.width(3.dp))
            Text(post.commentCount.toString(), color = colors.muted, style = type.caption)
        }
    }
}

/**
 * Gives the standalone profile slot its key. For example, userId 42 gives "user.profile.42", which
 * is separate from the snapshot key "user.42".
 */
fun userProfileCacheKey(userId: Long) = "user.profile.$userId"

/** 并行拉取资料、统计、点赞、动态与好友关系；silent 时失败保留已有内容，否则先显示 Loading。资料就绪后写入缓存。 */
internal suspend fun loadAll(
    profile: MutableState<Load<Profile>>, posts: MutableState<Load<List<ProfilePost>>>,
    api: UserApi, userId: Long, isSelf: Boolean, social: SocialApi,
    stats: MutableState<PostStats?>, like: MutableState<LikeState?>, isFriend: MutableState<Boolean>, isPending: MutableState<Boolean>,
    userCache: ink.kuke.chat.core.data.CacheSlot<UserSnapshot>,
    profileSlot: ink.kuke.chat.core.data.CacheSlot<Profile>,
    silent: Boolean,
) {
    // A non-silent load clears both sections to Loading so that spinners replace stale content. A
    // silent load leaves existing values in place while it runs.
    if (!silent) {
        profile.value = Load.Loading; posts.value = Load.Loading
    }
    // coroutineScope returns only after all six requests finish. Each one captures its own
    // failure, so one error does not cancel the others.
    coroutineScope {
        val pDef = async { runCatching { api.profile(userId) } }
        val sDef = async { runCatching { api.postStats(userId) } }
        // Skipped for your own page, and any failure collapses to null. Because of the fallback
        // below, a refresh never clears a like state that has already loaded.
        val lDef = async { if (isSelf) null else runCatching { api.likeState(userId) }.getOrNull() }
        val plDef = async { runCatching { api.posts(userId) } }
        // 好友关系与发出的待处理请求
        val fDef = async { runCatching { if (isSelf) null else social.friends() }.getOrNull() }
        // Both social lists are skipped for your own page. A failure yields null, which leaves the
        // matching flag unchanged.
        val oDef = async { runCatching { if (isSelf) null else social.outgoingFriendRequests() }.getOrNull() }
        // Results are awaited in a fixed order, but the requests run in parallel. The profile is
        // published as soon as its own request finishes.
        val pR = pDef.await(); pR.getOrNull()?.let { profile.value = Load.Ready(it) }
        // A non-silent load always shows the failure. A silent load shows it only when no profile
        // is on screen, so a cached profile survives a failed refresh.
        pR.exceptionOrNull()?.let { e -> if (!silent || profile.value !is Load.Ready) profile.value = Load.Failed(e.userMessage()) }
        // A failed stats request keeps the previous value.
        stats.value = sDef.await().getOrNull() ?: stats.value
        like.value = lDef.await() ?: like.value
        val plR = plDef.await(); plR.getOrNull()?.let { posts.value = Load.Ready(it) }
        plR.exceptionOrNull()?.let { e -> if (!silent || posts.value !is Load.Ready) posts.value = Load.Failed(e.userMessage()) }
        // A successful empty friends list sets the flag to false. Otherwise the flag is true when
        // any row's other user has this id.
        fDef.await()?.let { rows -> isFriend.value = rows.any { it.other?.id == userId } }
        // Pending means one of the viewer's outgoing requests targets this user and has status
        // "pending".
        oDef.await()?.let { rows -> isPending.value = rows.any { it.status == "pending" && it.receiverId == userId } }
    }
    ((profile.value as? Load.Ready<Profile>)?.value)?.let {
        // The caches are written whenever a profile is ready, including a cached one kept after a
        // failed refresh. Posts are stored as null unless they are ready.
        userCache.put(UserSnapshot(it, stats.value, (posts.value as? Load.Ready<List<ProfilePost>>)?.value, like.value, isFriend.value, isPending.value))
        profileSlot.put(it)
    }
}

/** 打开送礼弹层：机器人不可送；礼物功能未开放时提示。 */
internal fun openGift(
    toast: ink.kuke.chat.feature.contacts.ToastState, scope: kotlinx.coroutines.CoroutineScope,
    appGraph: ink.kuke.chat.core.AppGraph, giftTo: MutableState<Boolean>, profile: Profile,
) {
    // Bots are refused with a toast before any catalog request is made.
    if (profile.isBot) { toast.show("不能给机器人送礼物"); return }
    scope.launch {
        // A null catalog and a disabled catalog both produce the "not open" toast. Only enabled ==
        // true opens the sheet.
        val cat = ink.kuke.chat.feature.gifts.Gifts.ensureCatalog(appGraph)
        if (cat?.enabled == true) giftTo.value = true else toast.show("礼物功能暂未开放")
    }
}

/** 打开与该用户的私聊；进行中时忽略重复点击。 */
internal fun openChat(
    scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>, social: SocialApi, userId: Long,
    toast: ink.kuke.chat.feature.contacts.ToastState, then: (Long) -> Unit,
) {
    // busy is set before launching, so a second tap in the same frame returns here.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // openDirect yields an id that is passed to then, which the screen turns into a ChatRoute.
        runCatching { social.openDirect(userId) }
            .onSuccess { then(it) }
            .onFailure { toast.show(it.userMessage()) }
        // This is reached after both success and failure, so the chat action becomes usable again
        // either way.
        busy.value = false
    }
}

/** 他人主页的操作行：等宽排开的操作格。 */
@Composable
private fun ActionRow(colors: ink.kuke.chat.ui.theme.KcColors, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // The panel background and bottom padding make the row continue the header card.
    Row(
        Modifier.fillMaxWidth().background(colors.panel).padding(horizontal = 12.dp).padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        content = content,
    )
}

/** 操作行里的一格：图标 + 文字，与其他格平分宽度。 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.ActionChip(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    colors: ink.kuke.chat.ui.theme.KcColors,
    onClick: () -> Unit,
) {
    // weight(1f) gives each chip an equal share. A bot page has two chips, which split the row in
    // half, and other users' pages have three.
    ActionTile(icon, label, Modifier.weight(1f), colors.text, onClick = onClick)
}
