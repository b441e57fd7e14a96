/*
 * Drives a search page that turns a debounced keyword into three result sections: users, groups,
 * and chat records that match the keyword. A single effect keyed on the keyword and a retry
 * counter loads users and groups in parallel. With an empty keyword it loads recommendations
 * seeded from the screen cache; otherwise it loads search results, plus a chat-record summary.
 * Friend and group ids loaded once per graph lock the action on rows that are already handled. One
 * shared working flag lets only one friend or join request run at a time. Groups that need
 * approval go through a dialog before the join request is sent.
 */
package ink.kuke.chat.feature.contacts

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.search.ChatSearchApi
import ink.kuke.chat.feature.search.SearchSummary
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.shell.ChatSearchRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each pair is a tab key and its visible label. The key is stored in tab and compared in the
 * visibility checks below, and list order is display order.
 */
private val Tabs = listOf(
  "all" to "全部",
  "messages" to "聊天记录",
  "users" to "用户",
  "groups" to "群聊",
)

/**
 * The recalled check comes first, so a recalled message of any type shows the recall text. Image
 * messages append a marker to a non-blank caption, while system and other types fall back to fixed
 * text when the content is blank.
 */
private fun previewOf(message: Message): String = when {
  message.isRecalled -> "消息已撤回"
  message.type == "image" -> if (message.content.isBlank()) "[图片]" else "${message.content} [图片]"
  message.type == "voice" -> "[语音]"
  message.type == "forward_bundle" -> "[聊天记录]"
  message.type == "red_packet" -> "[红包]"
  message.type == "gift" -> "[礼物]"
  message.type == "system" -> message.content.ifBlank { "系统消息" }
  else -> message.content.ifBlank { "[空消息]" }
}

/**
 * All screen state is remembered here. The loaders and the two action functions only write state,
 * and the layout below reads it to pick what each section shows.
 */
@Composable
fun SearchScreen(graph: AppGraph) {
  val c = KcTheme.colors
  val ty = KcTheme.type
  val nav = LocalAppNav.current
  val scope = rememberCoroutineScope()
  // Keyed on graph, so the API wrapper is rebuilt only when the graph changes, not on each
  // recomposition.
  val social = remember(graph) { SocialApi(graph.api) }
  // Read once per composition rather than collected; it is only used to hide the friend action on
  // the signed-in user's own row.
  val me = graph.session.session.value?.user
  val allConversations by graph.conversations.items.collectAsStateWithLifecycle()
  val toast = rememberToast()

  // Follows every keystroke; only q, set after the debounce or on the search key, triggers
  // loading.
  var input by remember { mutableStateOf("") }
  var q by remember { mutableStateOf("") }
  var tab by remember { mutableStateOf("all") }
  // Retry buttons increment this so the load effect reruns even when q has not changed.
  var reloadToken by remember { mutableStateOf(0) }

  // 推荐用户 / 推荐群聊的缓存槽
  val recoUsersCache = remember(graph) { graph.screenCache.slot<List<User>>("search.recommend.users") }
  val recoGroupsCache = remember(graph) { graph.screenCache.slot<List<GroupInfo>>("search.recommend.groups") }
  // 初始为缓存值，没有缓存时为 Loading
  var recommendedUsers by remember {
    // With a cached list the section starts Ready, so reopening the screen shows recommendations
    // without a loading row.
    mutableStateOf<Load<List<User>>>(recoUsersCache.get()?.let { Load.Ready(it) } ?: Load.Loading)
  }
  var recommendedGroups by remember {
    mutableStateOf<Load<List<GroupInfo>>>(recoGroupsCache.get()?.let { Load.Ready(it) } ?: Load.Loading)
  }
  // Starts as an empty Ready because the initial keyword is empty and chat records are not
  // searched then.
  var conversationHits by remember { mutableStateOf<Load<SearchSummary>>(Load.Ready(SearchSummary(0, emptyList()))) }
  val friendsCache = remember(graph) { friendsSlot(graph.screenCache) }
  // Seeded from the cached friend list using the other party's id; entries without one are
  // dropped.
  var friendIds by remember { mutableStateOf((friendsCache.get() ?: emptyList()).mapNotNull { it.other?.id }.toSet()) }
  var pendingFriendIds by remember { mutableStateOf(setOf<Long>()) }
  var pendingGroupIds by remember { mutableStateOf(setOf<Long>()) }
  // Inline result text per user id, kept at screen level so it survives tab switches and list
  // reloads.
  val friendActionMessages = remember { mutableStateMapOf<Long, String>() }
  val groupActionMessages = remember { mutableStateMapOf<Long, String>() }
  // One flag for every row: while any friend or join request is in flight, further actions return
  // early and rows show busy.
  var working by remember { mutableStateOf(false) }
  // A non-null value opens the join dialog for that group.
  var joinGroup by remember { mutableStateOf<GroupInfo?>(null) }
  var joinAnswer by remember { mutableStateOf("") }

  // 输入停止 350ms 后才更新关键词
  LaunchedEffect(input) {
    // Each change of input cancels the previous effect, so typing quickly restarts the wait and
    // only the final trimmed text reaches q.
    delay(350)
    q = input.trim()
  }
  // Runs once per graph, making the three calls one after another; a failed call is ignored and
  // its set keeps its seeded or empty value.
  LaunchedEffect(graph) {
    runCatching { social.friends() }.onSuccess {
      friendIds = it.mapNotNull { item -> item.other?.id }.toSet()
      // Refreshes the shared friend cache so the next screen seeded from it starts with current
      // ids.
      friendsCache.put(it)
    }
    runCatching { social.outgoingFriendRequests() }.onSuccess {
      // Only pending requests lock a row; requests in any other status leave the user actionable.
      pendingFriendIds = it.filter { item -> item.status == "pending" }.map { item -> item.receiverId }.toSet()
    }
    runCatching { social.outgoingJoinRequests() }.onSuccess {
      pendingGroupIds = it.filter { item -> item.status == "pending" }.map { item -> item.conversationId }.toSet()
    }
  }

  // 关键词或重试次数变化时：推荐区先显示缓存值，用户与群聊并行拉取；有关键词时再搜索聊天记录
  LaunchedEffect(q, reloadToken) {
    // Cached values are reused only for recommendations; search results always start at Loading.
    val recommending = q.isEmpty()
    val cachedUsers = if (recommending) recoUsersCache.get() else null
    val cachedGroups = if (recommending) recoGroupsCache.get() else null
    recommendedUsers = cachedUsers?.let { Load.Ready(it) } ?: Load.Loading
    recommendedGroups = cachedGroups?.let { Load.Ready(it) } ?: Load.Loading
    // Launched as children of the effect, so a new q or reloadToken cancels these loads together
    // with the effect.
    val usersJob = launch {
      runCatching { if (recommending) social.recommendedUsers() else social.searchUsers(q) }
        .onSuccess {
          // Only recommendations are cached; search results are not.
          if (recommending) recoUsersCache.put(it)
          recommendedUsers = Load.Ready(it)
        }
        .onFailure {
          // Keeps the cached list on failure when there was one. Cancellation is skipped because
          // runCatching also catches it, and a superseded load must not overwrite the new state
          // with an error.
          if (cachedUsers == null && it !is CancellationException) recommendedUsers = Load.Failed(it.userMessage())
        }
    }
    val groupsJob = launch {
      runCatching { if (recommending) social.recommendedGroups() else social.searchGroups(q) }
        .onSuccess {
          if (recommending) recoGroupsCache.put(it)
          recommendedGroups = Load.Ready(it)
        }
        .onFailure {
          if (cachedGroups == null && it !is CancellationException) recommendedGroups = Load.Failed(it.userMessage())
        }
    }
    // With an empty keyword the chat-record section is cleared instead of searched; otherwise the
    // summary runs here while the two child jobs run concurrently.
    if (recommending) {
      conversationHits = Load.Ready(SearchSummary(0, emptyList()))
    } else {
      conversationHits = Load.Loading
      runCatching { ChatSearchApi(graph).summary(q) }
        .onSuccess { conversationHits = Load.Ready(it) }
        .onFailure { if (it !is CancellationException) conversationHits = Load.Failed(it.userMessage()) }
    }
    // Waits for both child loads before the effect body finishes.
    usersJob.join()
    groupsJob.join()
  }

  // On success the user joins pendingFriendIds, which relabels and locks the row. On failure the
  // error text is shown inline on that row. working is cleared after either outcome.
  fun sendFriend(user: User) {
    if (working) return
    working = true
    scope.launch {
      runCatching {
        social.sendFriendRequest(user.id)
      }.onSuccess {
        friendActionMessages[user.id] = FRIEND_SENT
        pendingFriendIds = pendingFriendIds + user.id
      }.onFailure {
        friendActionMessages[user.id] = it.userMessage()
      }
      working = false
    }
  }

  // needsApproval chooses between sending a join request with the optional answer and joining
  // directly. The returned constant is compared below to pick the follow-up step.
  fun join(info: GroupInfo, answer: String? = null) {
    if (working) return
    working = true
    scope.launch {
      runCatching {
        if (info.needsApproval) {
          social.requestJoinGroup(info.id, answer = answer)
          GROUP_REQUESTED
        } else {
          social.joinGroup(info.id)
          GROUP_JOINED
        }
      }.onSuccess {
        groupActionMessages[info.id] = it
        if (it == GROUP_REQUESTED) {
          pendingGroupIds = pendingGroupIds + info.id
        } else {
          // A direct join refreshes the conversation list, so the joined check in the group rows
          // finds the group and locks its row.
          graph.conversations.refreshSoon(0)
        }
      }.onFailure {
        // Only ApiException messages are shown as they are; any other failure gets fixed fallback
        // text.
        groupActionMessages[info.id] = if (it is ApiException) it.message else "加群失败，请稍后重试"
      }
      working = false
    }
  }

  // The header panel holds the back button, the search field and the tab strip; the body below
  // fills the remaining space.
  Column(Modifier.fillMaxSize().background(c.list)) {
    Column(Modifier.background(c.panel).statusBarsPadding()) {
      Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(start = 4.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(
          modifier = Modifier.size(44.dp).clip(CircleShape).clickable { nav.back() },
          contentAlignment = Alignment.Center,
        ) {
          KcIcon(icon = KcIcons.chevronLeft, tint = c.text, size = 24.dp, contentDescription = "返回")
        }
        // onSearch sets q at once, skipping the debounce wait.
        KcTextField(
          value = input,
          onValueChange = { input = it },
          placeholder = "搜索聊天记录、用户、群聊",
          modifier = Modifier.weight(1f),
          onSearch = { q = input.trim() },
        )
      }

      Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
      ) {
        for ((key, label) in Tabs) {
          val selected = tab == key
          Box(
            modifier = Modifier
              .height(44.dp)
              .clickable { tab = key }
              .drawBehind {
                // The underline is drawn only under the selected tab: a 3dp bar at the bottom,
                // inset 2dp on each side.
                if (selected) {
                  drawRoundRect(
                    color = c.fill,
                    topLeft = Offset(2.dp.toPx(), size.height - 3.dp.toPx()),
                    size = Size(size.width - 4.dp.toPx(), 3.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                  )
                }
              },
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = label,
              color = if (selected) c.text else c.muted,
              fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
              style = ty.rowTitle.copy(fontSize = ty.rowTitle.fontSize * 0.9677419f),
            )
          }
        }
      }
      Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
    }

    Box(Modifier.fillMaxSize()) {
      val emptyQuery = q.isEmpty()
      // Chat records are hidden whenever the keyword is empty, even on the messages tab. In that
      // case the tab has no sections, and only the header note is listed.
      val showMessages = !emptyQuery && (tab == "all" || tab == "messages")
      val showUsers = tab == "all" || tab == "users"
      val showGroups = tab == "all" || tab == "groups"
      // The all tab shows at most three rows per section, with a more link that switches to that
      // section's tab; the other tabs show everything.
      val visibleCount = if (tab == "all") 3 else Int.MAX_VALUE
      val sectionStates = buildList<Load<*>> {
        if (showUsers) add(recommendedUsers)
        if (showGroups) add(recommendedGroups)
        if (showMessages) add(conversationHits)
      }
      // A full-screen state is used only when every visible section agrees. For example, if users
      // are Loading, groups Failed and messages Ready, neither flag is set and each section shows
      // its own row. When every section fails, the error screen shows the first section's message.
      val sectionFailure = sectionStates.isNotEmpty() && sectionStates.all { it is Load.Failed }
      val sectionWaiting = sectionStates.isNotEmpty() && sectionStates.all { it is Load.Loading }

      when {
        sectionWaiting -> LoadingBox("正在搜索…")
        !sectionFailure -> LazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(bottom = 24.dp),
        ) {
          if (emptyQuery) {
            item(key = "rec") { SectionNote("为你推荐") }
          } else {
            item(key = "hint") {
              Text(
                text = "“$q” 的搜索结果",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                color = c.muted,
                style = ty.secondary,
              )
            }
          }
          if (showMessages) {
            item(key = "h-msg") {
              val hits = conversationHits
              SectionHeader(
                "聊天记录",
                tab == "all" && hits is Load.Ready && hits.value.items.size > visibleCount,
              ) { tab = "messages" }
            }
            when (val state = conversationHits) {
              Load.Loading -> item(key = "m-loading") { SectionNote("加载中") }
              is Load.Failed -> item(key = "m-failed") { SectionRetry(state.message) { reloadToken++ } }
              is Load.Ready -> if (state.value.items.isEmpty()) {
                item(key = "m-empty") {
                  // Tells apart having no conversations at all from having conversations that do
                  // not match.
                  SectionNote(if (allConversations.isEmpty()) "暂无会话" else "没有相关聊天记录")
                }
              } else {
                // Tapping a hit opens the in-chat search for that conversation, carrying the
                // current keyword.
                items(state.value.items.take(visibleCount), key = { "m${it.conversation.id}" }) { hit ->
                  Text(
                    text = hit.conversation.displayTitle,
                    modifier = Modifier
                      .fillMaxWidth()
                      .background(KcTheme.colors.panel)
                      .clickable { nav.go(ChatSearchRoute(hit.conversation.id, q)) }
                      .padding(16.dp),
                    style = KcTheme.type.rowTitle,
                  )
                }
              }
            }
          }
          if (showUsers) {
            item(key = "h-users") {
              val state = recommendedUsers
              SectionHeader(
                if (emptyQuery) "推荐用户" else "用户",
                tab == "all" && state is Load.Ready && state.value.size > visibleCount,
              ) { tab = "users" }
            }
            when (val state = recommendedUsers) {
              Load.Loading -> item(key = "u-loading") { SectionNote("加载中") }
              is Load.Failed -> item(key = "u-failed") { SectionRetry(state.message) { reloadToken++ } }
              is Load.Ready -> if (state.value.isEmpty()) {
                item(key = "u-empty") { SectionNote(if (emptyQuery) "暂无推荐用户" else "没有结果") }
              } else {
                items(state.value.take(visibleCount), key = { "u${it.id}" }) { user ->
                  UserRow(
                    user = user,
                    actionIcon = null,
                    actionLabel = when {
                      // The signed-in user and existing friends get no label, and pending requests
                      // get a disabled label. actionEnabled and locked test the same three
                      // conditions.
                      user.id == me?.id -> null
                      user.id in friendIds -> null
                      user.id in pendingFriendIds -> "已申请"
                      else -> "加好友"
                    },
                    actionBusy = working,
                    actionEnabled = user.id != me?.id && user.id !in friendIds && user.id !in pendingFriendIds,
                    inlineMessage = friendActionMessages[user.id],
                    locked = user.id == me?.id || user.id in friendIds || user.id in pendingFriendIds,
                    onAction = { sendFriend(user) },
                  )
                }
              }
            }
          }
          if (showGroups) {
            item(key = "h-groups") {
              val state = recommendedGroups
              SectionHeader(
                if (emptyQuery) "推荐群聊" else "群聊",
                tab == "all" && state is Load.Ready && state.value.size > visibleCount,
              ) { tab = "groups" }
            }
            when (val state = recommendedGroups) {
              Load.Loading -> item(key = "g-loading") { SectionNote("加载中") }
              is Load.Failed -> item(key = "g-failed") { SectionRetry(state.message) { reloadToken++ } }
              is Load.Ready -> if (state.value.isEmpty()) {
                item(key = "g-empty") { SectionNote(if (emptyQuery) "暂无推荐群聊" else "没有结果") }
              } else {
                items(state.value.take(visibleCount), key = { "g${it.id}" }) { group ->
                  val joined = allConversations.any { it.id == group.id }
                  GroupRow(
                    info = group,
                    actionIcon = null,
                    actionLabel = when {
                      joined -> null
                      group.id in pendingGroupIds -> "申请中"
                      group.needsApproval -> "申请"
                      else -> "加入"
                    },
                    actionBusy = working,
                    actionEnabled = !joined && group.id !in pendingGroupIds,
                    inlineMessage = groupActionMessages[group.id],
                    locked = joined || group.id in pendingGroupIds,
                    onAction = {
                      if (group.needsApproval) {
                        // Approval groups open the dialog with a cleared answer; all other groups
                        // are joined directly.
                        joinAnswer = ""
                        joinGroup = group
                      } else {
                        join(group)
                      }
                    },
                  )
                }
              }
            }
          }
        }
        else -> ErrorRetry(
          message = (sectionStates.first() as Load.Failed).message,
          onRetry = { reloadToken++ },
        )
      }

      ToastHost(toast)
    }
  }

  // Submit trims the answer, sends null when it is empty, and closes the dialog before starting
  // the request. Dismiss discards the answer.
  joinGroup?.let { group ->
    AlertDialog(
      onDismissRequest = { joinGroup = null },
      confirmButton = {
        TextButton(
          onClick = {
            val answer = joinAnswer.trim()
            joinGroup = null
            join(group, answer.ifEmpty { null })
          },
        ) { Text("提交", color = c.accent) }
      },
      dismissButton = { TextButton(onClick = { joinGroup = null }) { Text("取消", color = c.muted) } },
      title = { Text("申请加入群聊", color = c.text, style = ty.rowTitle) },
      text = {
        Column {
          // A group without a join question shows an empty line above the answer field.
          Text(group.joinQuestion ?: "", color = c.muted, style = ty.body)
          Spacer(Modifier.height(10.dp))
          KcTextField(
            value = joinAnswer,
            onValueChange = { joinAnswer = it },
            placeholder = "你的回答",
          )
        }
      },
      containerColor = c.panel,
    )
  }
}

/**
 * Draws a section title, and the more link only when more is true; the caller decides when the
 * list is long enough.
 */
@Composable
internal fun SectionHeader(title: String, more: Boolean, onMore: () -> Unit) {
  val c = KcTheme.colors
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(40.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = title,
      modifier = Modifier.weight(1f),
      color = c.muted,
      style = KcTheme.type.group,
    )
    if (more) {
      Text(
        text = "更多",
        modifier = Modifier.clickable(onClick = onMore).padding(8.dp),
        color = c.accent,
        style = KcTheme.type.caption,
      )
    }
  }
}

/**
 * Draws a full-width status line in the panel color, used for loading, empty and recommendation
 * notes.
 */
@Composable
internal fun SectionNote(text: String) {
  Text(
    text = text,
    modifier = Modifier.fillMaxWidth().background(KcTheme.colors.panel).padding(16.dp),
    color = KcTheme.colors.muted,
    style = KcTheme.type.secondary,
  )
}

/**
 * Shows the failure text with a retry button; here every caller's retry increments reloadToken.
 */
@Composable
internal fun SectionRetry(message: String, onRetry: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().background(KcTheme.colors.panel).padding(16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = message,
      modifier = Modifier.weight(1f),
      color = KcTheme.colors.muted,
      style = KcTheme.type.secondary,
    )
    SmallButton("重试", primary = true, onClick = onRetry)
  }
}

/**
 * Delegates directly to name().
 */
fun Conversation.searchTitle(): String = name()

/**
 * These strings are both the inline messages shown on rows and the results of join; the join
 * success branch compares against GROUP_REQUESTED.
 */
private const val FRIEND_SENT = "好友申请已发送"
private const val GROUP_REQUESTED = "已提交加群申请"
private const val GROUP_JOINED = "已加入群聊"
