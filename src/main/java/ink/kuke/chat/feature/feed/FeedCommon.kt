/*
 * Shared Compose pieces for the feed screens: a keyed ViewModel lookup, a ripple-free press-scale
 * tap modifier, loading and error placeholders, small tags, a full-screen image pager, a share
 * sheet, and the topic and mention suggestion dropdown. Most clickable elements here go through
 * `tap`, so they shrink on press rather than showing a ripple. `rememberTopicSuggestions` turns
 * the current input trigger into a debounced topic list, and `SuggestionPopup` renders it.
 * `shareCard` builds the JSON object that `ShareSheet` forwards along with the text. The
 * composables keep only local UI state; conversations, the posts API and the clipboard come from
 * outside.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.feature.level.LevelIcons
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.RemoteImage
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Creates or retrieves the ViewModel stored under [key] in the current [LocalViewModelStoreOwner],
 *  building it with [create] the first time. */
@Composable
internal inline fun <reified VM : ViewModel> graphViewModel(
    key: String,
    noinline create: () -> VM,
): VM {
    // The factory is rebuilt on each composition, but `viewModel` only calls it when the owner's
    // store has nothing under this key. Later calls with the same key return the stored instance,
    // and `create` is not run again. Two different keys for the same class give two separate
    // instances.
    val factory = viewModelFactory {
        initializer { create() }
    }
    // Fails fast with an IllegalStateException instead of silently creating an unowned ViewModel
    // when no store owner is in the composition.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Owners that provide default extras (for example, ones that supply a SavedStateHandle) pass
    // them through. Any other owner gets empty extras.
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
        owner.defaultViewModelCreationExtras
    } else {
        CreationExtras.Empty
    }
    return viewModel(modelClass = VM::class, viewModelStoreOwner = owner, key = key, factory = factory, extras = extras)
}

/** Press-scale tap with no ripple indication. */
@Composable
internal fun Modifier.tap(enabled: Boolean = true, scale: Float = 0.96f, onClick: () -> Unit): Modifier {
    // One interaction source feeds both modifiers, so the presses that `clickable` reports are
    // what drive the `pressScale` animation.
    val source = rememberInteraction()
    return this
        .pressScale(source, scale)
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/**
 * A centred accent-coloured spinner. By default it fills all available space, so it can stand in
 * for a whole screen's content.
 */
@Composable
internal fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = KcTheme.colors.accent,
            strokeWidth = 2.5.dp,
        )
    }
}

/**
 * A centred error column: a signal icon, the message, and a retry pill that calls `onRetry` when
 * tapped.
 */
@Composable
internal fun ErrorBox(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier.fillMaxSize()) {
    val colors = KcTheme.colors
    Column(modifier = modifier.padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        KcIcon(icon = KcIcons.signal, tint = colors.subtle, size = 32.dp)
        Text(text = message, color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 10.dp))
        // Modifier order matters on this retry pill. The top padding comes before `tap`, so the
        // gap above is not clickable. `tap` comes before clip and background, so the press scale
        // shrinks the filled pill as a whole. The last padding sits inside the background, which
        // makes it the pill's inner spacing.
        Text(
            text = "重试",
            color = colors.onFill,
            style = KcTheme.type.rowTitle,
            modifier = Modifier
                .padding(top = 14.dp)
                .tap(onClick = onRetry)
                .clip(RoundedCornerShape(10.dp))
                .background(colors.fill)
                .padding(horizontal = 22.dp, vertical = 9.dp),
        )
    }
}

/** Tiny inline tag on a rounded background, kept to one line. */
@Composable
internal fun SmallTag(text: String, color: Color, background: Color, modifier: Modifier = Modifier) {
    // The tag has a fixed height of 16dp. A longer text widens the tag but never makes it taller.
    Box(
        modifier = modifier
            .height(16.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The line height equals the font size, both ends are trimmed and font padding is off.
        // Together these keep the 10sp glyphs vertically centred in the 16dp box instead of being
        // pushed down by extra line spacing.
        Text(
            text = text,
            color = color,
            style = TextStyle(
                fontSize = 10.sp,
                lineHeight = 10.sp,
                fontWeight = FontWeight.W600,
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            maxLines = 1,
        )
    }
}

/** Level badge; nothing is drawn for levels at or below zero. */
@Composable
internal fun LevelTag(level: Int) {
    if (level <= 0) return
    // Positive levels are drawn by `LevelIcons` at a fixed 13dp size.
    LevelIcons(level = level, size = 13.dp)
}

/** Full-screen image viewer — black overlay, tap to dismiss. Multiple images page horizontally
 *  with a page counter. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ImageViewer(urls: List<String>, initialPage: Int, onDismiss: () -> Unit) {
    // Clamps the start page into the valid range. With 3 urls and initialPage 5 it opens page 2;
    // with -1 it opens page 0. For an empty list the upper bound is raised to 0 first, so
    // `coerceIn(0, 0)` does not get a max below its min. The page count lambda reads `urls.size`,
    // so an empty list gives a pager with no pages.
    val pager = rememberPagerState(initialPage = initialPage.coerceIn(0, (urls.size - 1).coerceAtLeast(0))) { urls.size }
    // Turning off the platform default width lets the black overlay span the whole screen. With
    // `decorFitsSystemWindows` off it also draws behind the system bars, which is why the counter
    // below adds status-bar padding.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The clickable on the black background has no indication, so a tap dismisses the viewer
        // with no visible ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(interactionSource = rememberInteraction(), indication = null, onClick = onDismiss),
        ) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Each image fills the page width and is scaled with Fit, so its whole image
                    // stays visible and is centred vertically.
                    RemoteImage(urls[page], null, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
                }
            }
            // The counter is shown only when there is more than one image. It is 1-based:
            // currentPage 0 of 3 reads "1 / 3".
            if (urls.size > 1) {
                Text(
                    text = "${pager.currentPage + 1} / ${urls.size}",
                    color = Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 14.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x66000000))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/** Bottom sheet for sharing content — copy the text to the clipboard, or forward it together with
 *  the [shareCard] into one of the user's conversations. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShareSheet(
    graph: AppGraph,
    title: String,
    text: String,
    shareCard: JsonObject,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Collected with the lifecycle, so updates pause while the screen is stopped. The list
    // reflects the conversations flow's current value.
    val conversations by graph.conversations.items.collectAsStateWithLifecycle()
    // The MutableState object itself is kept because it is handed to `ShareSendClick`, which can
    // then change the status line. `status` is a delegate over the same state for the reads and
    // writes made here.
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    // This holds the id of the conversation being forwarded to, or null when idle. While it is
    // non-null every row is disabled, so only one forward runs at a time.
    val sendingState = remember { mutableStateOf<Long?>(null) }
    // This composable only reads the value. The holder `sendingState` is what goes to
    // `ShareSendClick`.
    val sendingTo by sendingState
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.panel) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(text = title, style = KcTheme.type.title, color = colors.text, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            // Nothing is shown until an action sets a status text.
            status?.let {
                Text(text = it, style = KcTheme.type.caption, color = colors.accent, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
            }
            // The copy row puts the plain text on the clipboard, shows a "copied" status, then
            // runs `ShareSheetDismiss` in a coroutine from the sheet's scope.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .tap(scale = 0.98f) {
                        clipboard.setText(AnnotatedString(text))
                        status = "已复制"
                        scope.launch { ShareSheetDismiss(onDismiss)() }
                    }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(icon = KcIcons.copy, size = 22.dp, tint = colors.muted)
                Text(text = "复制内容", style = KcTheme.type.rowTitle, color = colors.text, modifier = Modifier.padding(start = 14.dp))
            }
            Text(text = "转发到聊天", style = KcTheme.type.group, color = colors.subtle, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            // With no conversations, a hint replaces the forward list.
            if (conversations.isEmpty()) {
                Text(text = "还没有会话可以转发", style = KcTheme.type.secondary, color = colors.muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
            } else {
                // The list is capped at 320dp so a long conversation list scrolls inside the
                // sheet. Keying rows by conversation id keeps each row's state attached to its
                // conversation when the list changes.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(conversations, key = { it.id }) { conv ->
                        val busy = sendingTo == conv.id
                        // A row is disabled while any forward is running. `busy` marks only the
                        // row whose id matches `sendingTo`.
                        Row(
                            modifier = Modifier
                                .tap(enabled = sendingTo == null, scale = 0.98f) {
                                    // The progress text is set before the send starts, so it
                                    // appears straight away on tap.
                                    status = "转发中…"
                                    // Sends the text with the card as one message; the sheet
                                    // closes after a success, a failure shows its message.
                                    ShareSendClick(conv, scope, sendingState, graph, text, shareCard, onDismiss, statusState)()
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar uses the conversation's own image, then falls back to the
                            // direct chat partner's image. The id is passed as the seed.
                            Avatar(url = conv.avatarUrl ?: conv.directUser?.avatarUrl, name = conv.name(), seed = conv.id, size = 36.dp)
                            // Weight 1f lets the name take the leftover width and ellipsize on one
                            // line, which keeps the trailing icon at the row's end.
                            Text(
                                text = conv.name(),
                                style = KcTheme.type.rowTitle,
                                color = colors.text,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                softWrap = false,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(horizontal = 12.dp),
                            )
                            // Only the row being forwarded to shows a spinner; the others keep the
                            // send icon.
                            if (busy) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.accent, strokeWidth = 2.dp)
                            } else {
                                KcIcon(icon = KcIcons.send, size = 16.dp, tint = colors.accent)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Topic suggestions for the current `#` trigger, debounced: trending topics for an empty query,
 *  search results otherwise, and an empty list when no topic trigger is active or the request fails. */
@Composable
internal fun rememberTopicSuggestions(api: PostsApi, trigger: InputTrigger?): List<PostTopic> {
    // The last fetched list is held across recompositions and returned as is until the effect
    // replaces it.
    var topics by remember { mutableStateOf<List<PostTopic>>(emptyList()) }
    // Only topic triggers produce a query. No trigger, or an @ mention trigger, gives null.
    val q = if (trigger == null || trigger.mention) null else trigger.query
    // Keyed on the query, so each change cancels the running effect, including its 200ms delay.
    // This is the debounce. For example, typing "a" then "ab" within 200ms sends only the "ab"
    // request.
    LaunchedEffect(q) {
        if (q == null) {
            // Clears the list at once, with no delay, when the topic trigger goes away.
            topics = emptyList()
            return@LaunchedEffect
        }
        delay(200)
        // Any exception from the request yields an empty list instead of escaping the effect.
        topics = runCatching {
            // An empty query right after `#` asks for trending topics; otherwise it searches by
            // the query. Both calls are given 6.
            if (q.isEmpty()) api.trending(6) else api.searchTopics(q, 6)
        }.getOrDefault(emptyList())
    }
    return topics
}

/** Dropdown for a live `#topic` / `@mention` trigger. Mentions list up to eight matching friends;
 *  topics list the given suggestions plus an entry to create the typed topic when none matches it. */
@Composable
internal fun SuggestionPopup(
    trigger: InputTrigger,
    friends: List<User>,
    topics: List<PostTopic>,
    onPickUser: (User) -> Unit,
    onPickTopic: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = KcTheme.colors
    val shape = RoundedCornerShape(12.dp)
    // Clip and border come before the height cap and scrolling, so the rounded frame stays fixed
    // at no more than 240dp while the rows scroll inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel)
            .border(1.dp, colors.borderStrong, shape)
            .heightIn(max = 240.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        if (trigger.mention) {
            // Matches the query against the display name or the username, ignoring case, and keeps
            // the first 8 in the friends list order. An empty query matches every friend, so a
            // bare @ shows the first 8 friends.
            val matches = friends
                .filter {
                    it.displayName.contains(trigger.query, ignoreCase = true) ||
                        it.username.contains(trigger.query, ignoreCase = true)
                }
                .take(8)
            // The empty message tells "no friends at all" apart from "friends exist but none
            // match".
            if (matches.isEmpty()) {
                Text(
                    text = if (friends.isEmpty()) "还没有可以 @ 的好友" else "没有匹配的好友",
                    style = KcTheme.type.secondary,
                    color = colors.muted,
                    modifier = Modifier.padding(14.dp),
                )
            }
            // Each row passes the whole `User` to `onPickUser`, and shows the avatar and display
            // name.
            matches.forEach { user ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tap(scale = 0.98f) { onPickUser(user) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(url = user.avatarUrl, name = user.displayName, seed = user.id, size = 30.dp)
                    Text(
                        text = user.displayName,
                        style = KcTheme.type.rowTitle,
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
        } else {
            // Suggested topics are listed as given, each with its compactly formatted post count.
            // A tap passes the topic's name to `onPickTopic`.
            topics.forEach { topic ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tap(scale = 0.98f) { onPickTopic(topic.name) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(icon = KcIcons.hash, size = 18.dp, tint = colors.accent)
                    Text(
                        text = topic.name,
                        style = KcTheme.type.rowTitle,
                        color = colors.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .weight(1f),
                    )
                    Text(text = compactCount(topic.postCount), style = KcTheme.type.caption, color = colors.subtle)
                }
            }
            // The same `onPickTopic` callback receives the raw typed query when the user picks the
            // create entry.
            val q = trigger.query
            // The create entry appears only for a non-empty query with no case-insensitive exact
            // match. For example, query "kotlin" with an existing topic "Kotlin" shows no create
            // row.
            if (q.isNotEmpty() && topics.none { it.name.equals(q, ignoreCase = true) }) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tap(scale = 0.98f) { onPickTopic(q) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(icon = KcIcons.plus, size = 18.dp, tint = colors.accent)
                    Text(
                        text = "创建新话题 #$q",
                        style = KcTheme.type.rowTitle,
                        color = colors.accent,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            } else if (q.isEmpty() && topics.isEmpty()) {
                Text(text = "输入话题名，没有就创建新话题", style = KcTheme.type.secondary, color = colors.muted, modifier = Modifier.padding(14.dp))
            }
        }
    }
}

/** A round icon button using the ripple-free [tap] press scale. */
@Composable
internal fun CircleIconButton(
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    size: Int = 40,
) {
    // `size` is in dp and sets only the touch target. The icon stays 22dp. `tap` comes before the
    // clip, so the whole box scales on press.
    Box(
        modifier = Modifier
            .size(size.dp)
            .tap(scale = 0.9f, onClick = onClick)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon = icon, size = 22.dp, tint = tint)
    }
}

/** Builds a share card object; null values are skipped and unsupported values are stored as their string form. */
internal fun shareCard(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    // Pairs are written in argument order. A repeated key replaces the earlier value, so the last
    // pair wins.
    for ((key, value) in pairs) {
        // Strings, numbers, booleans and JSON elements are stored with their JSON types. Any other
        // non-null value, such as an enum or a Char, is stored as a string of its `toString()`.
        when (value) {
            null -> Unit
            is String -> put(key, value)
            is Number -> put(key, value)
            is Boolean -> put(key, value)
            is JsonElement -> put(key, value)
            else -> put(key, JsonPrimitive(value.toString()))
        }
    }
}
