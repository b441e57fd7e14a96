/*
 * Builds the community home page: a pull-to-refresh list with a greeting, a stats card, ranked
 * group rows with join buttons, and a creators strip, plus two dialogs layered over it. HomeScreen
 * reads everything from HomeViewModel: loading, refreshing, error, stats, groups, and the
 * per-group busy and groupErrors maps keyed by group id. Two remembered MutableState holders are
 * passed whole into the item helpers so that a tap inside the list can open the join-request
 * dialog or the full-screen creators hall. The join dialog writes back through vm.request and
 * reads the same busy and error entries as the matching group row.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.feed.CcwCreator
import ink.kuke.chat.feature.feed.CreatorsHallPage
import ink.kuke.chat.feature.feed.ErrorBox
import ink.kuke.chat.feature.feed.LoadingBox
import ink.kuke.chat.feature.feed.compactCount
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.theme.KcTheme
import java.time.LocalDate
import java.time.LocalTime

@Composable
fun HomeScreen(graph: AppGraph) {
  val colors = KcTheme.colors
  val nav = LocalAppNav.current
  // The fixed key "home" with a factory that captures graph means later compositions reuse the
  // same HomeViewModel, so loaded data survives recomposition.
  val vm: HomeViewModel = viewModel(key = "home", factory = viewModelFactory { initializer { HomeViewModel(graph) } })
  val session by graph.session.session.collectAsStateWithLifecycle()
  val user = session?.user
  // The state objects are kept, not just their delegated values, because HomeGroupClick and
  // HallTitleItem receive the holders and set them from inside the list.
  val requestingState = remember { mutableStateOf<HomeGroup?>(null) }
  var requesting by requestingState
  val creatorsState = remember { mutableStateOf(false) }
  var creatorsOpen by creatorsState

  KcPage(title = "社区主页", onBack = { nav.back() }) {
    // Full-screen loading and error views appear only while no stats have been loaded. After the
    // first payload, a failed refresh keeps the list on screen instead of replacing it.
    when {
      vm.loading && vm.stats == null -> LoadingBox()
      vm.error != null && vm.stats == null -> ErrorBox(vm.error.orEmpty(), onRetry = { vm.load() })
      else -> PullToRefreshBox(
        isRefreshing = vm.refreshing,
        onRefresh = { vm.load(pull = true) },
        modifier = Modifier.fillMaxSize(),
      ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
          // Each item builder is called for its content, and that result is invoked in place with
          // the LazyItemScope and 0.
          item(key = "hero") { HomeHeroItem(user)(this, 0) }
          // The stats card shows once a payload has stats.
          vm.stats?.let { stats -> item(key = "stats") { HomeStatsItem(stats)(this, 0) } }
          item(key = "groups-head") { HomeActionsItem(colors, vm)(this, 0) }
          // When the group list is empty, the empty placeholder takes the place of the rows, and
          // the hall section still follows.
          if (vm.groups.isEmpty()) item(key = "groups-empty") { HomeEmptyItem(colors)(this, 0) }
          // Rows are keyed by group id, so a row keeps its identity when the order changes after a
          // refresh.
          items(vm.groups, key = { it.id }) { group ->
            GroupRow(
              rank = vm.groups.indexOf(group),
              group = group,
              busy = vm.busy[group.id] == true,
              error = vm.groupErrors[group.id],
              onClick = remember(group, vm) { HomeGroupClick(group, nav, vm, requestingState) },
            )
          }
          // The hall title gets creatorsState so that its own action can open the full-screen
          // creators dialog below.
          item(key = "hall-head") { HallTitleItem(colors, vm, creatorsState)(this) }
          item(key = "creators") { HomeCreatorsRow(vm, nav)(this) }
        }
      }
    }
  }

  // A non-null requesting group shows the join dialog. Submitting clears it only when vm.request
  // invokes its completion lambda, while cancel clears it at once.
  requesting?.let { group ->
    JoinRequestDialog(
      group = group,
      busy = vm.busy[group.id] == true,
      error = vm.groupErrors[group.id],
      onSubmit = { answer -> vm.request(group, answer) { requesting = null } },
      onDismiss = { requesting = null },
    )
  }

  if (creatorsOpen) {
    // usePlatformDefaultWidth = false and decorFitsSystemWindows = false let the creators hall
    // cover the full window rather than a centred dialog box.
    Dialog(
      onDismissRequest = { creatorsOpen = false },
      properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
      Box(Modifier.fillMaxSize()) {
        CreatorsHallPage(
          graph = graph,
          onBack = { creatorsOpen = false },
          onOpenUser = { id ->
            creatorsOpen = false
            nav.go(UserRoute(id))
          },
        )
      }
    }
  }
}

/**
 * Greeting header: the greeting comes from the current clock hour, followed by the given name.
 */
@Composable
internal fun Hero(name: String) {
  val colors = KcTheme.colors
  Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.size(8.dp).clip(CircleShape).background(colors.ok))
      Text("KukeChat · 社区运行中", modifier = Modifier.padding(start = 6.dp), color = colors.muted, style = KcTheme.type.caption)
    }
    Text(
      "${greeting()}，$name 👋",
      modifier = Modifier.padding(top = 8.dp),
      color = colors.text,
      style = KcTheme.type.display,
    )
    Text(
      "这是你与同好们共同生活的社区，每一组数字都在此刻真实跳动。",
      modifier = Modifier.padding(top = 6.dp),
      color = colors.muted,
      style = KcTheme.type.secondary,
    )
  }
}

/**
 * Lays out four tiles in two rows. The first row splits evenly. In the second row WeekCard has
 * weight 1.4 against 1, so it takes 1.4 / 2.4, about 58%, of the width.
 */
@Composable
internal fun StatsBlock(stats: HomeStats) {
  Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      StatCard("注册用户", bigNumber(stats.registeredUsers), "公开群聊 ${stats.publicGroups}", Modifier.weight(1f))
      StatCard("累计消息", bigNumber(stats.messages), "在册消息", Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      WeekCard(total = stats.messagesLast7Days, modifier = Modifier.weight(1.4f))
      // friendships is converted to Int before compactCount, which the group counts call with Int
      // values.
      StatCard("群聊总数", bigNumber(stats.groups), "好友关系 ${compactCount(stats.friendships.toInt())}", Modifier.weight(1f))
    }
  }
}

@Composable
private fun StatCard(label: String, value: String, sub: String, modifier: Modifier) {
  val colors = KcTheme.colors
  Column(
    modifier = modifier.clip(RoundedCornerShape(14.dp)).background(colors.panel).padding(14.dp),
  ) {
    Text(label, color = colors.muted, style = KcTheme.type.caption)
    Text(value, modifier = Modifier.padding(top = 4.dp), color = colors.text, style = KcTheme.type.number)
    Text(sub, modifier = Modifier.padding(top = 2.dp), color = colors.subtle, style = KcTheme.type.caption)
  }
}

/**
 * Shows the live seven-day message total above a decorative weekday bar chart, with today's bar
 * and label highlighted.
 */
@Composable
private fun WeekCard(total: Long, modifier: Modifier) {
  val colors = KcTheme.colors
  // DayOfWeek.value runs 1 for Monday to 7 for Sunday, so subtracting 1 gives indices 0 to 6 that
  // line up with bars and labels. For example, Sunday gives 6, the "日" slot.
  val today = LocalDate.now().dayOfWeek.value - 1
  // Fixed bar proportions, Monday first; only the total is live data.
  val bars = listOf(0.50f, 0.68f, 0.44f, 0.80f, 0.62f, 0.36f, 0.90f)
  val labels = listOf("一", "二", "三", "四", "五", "六", "日")
  Column(
    modifier = modifier.clip(RoundedCornerShape(14.dp)).background(colors.panel).padding(14.dp),
  ) {
    Text("本周消息活跃度", color = colors.muted, style = KcTheme.type.caption)
    Text(
      String.format("%,d", total),
      modifier = Modifier.padding(top = 4.dp),
      color = colors.text,
      style = KcTheme.type.number,
    )
    // The row is 54dp tall with 8dp top padding, which leaves 46dp of drawable height. Bottom
    // alignment makes bars grow upward from a shared baseline.
    Row(
      modifier = Modifier.fillMaxWidth().height(54.dp).padding(top = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(5.dp),
      verticalAlignment = Alignment.Bottom,
    ) {
      bars.forEachIndexed { index, height ->
        Box(
          modifier = Modifier
            .weight(1f)
            .height((46 * height).dp)
            .clip(RoundedCornerShape(3.dp))
            .background(if (index == today) colors.fill else colors.accentSoft),
        )
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
      horizontalArrangement = Arrangement.spacedBy(5.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Labels use the same weights and spacing as the bars, so each character centres under its
      // bar. Today's slot reads "今" in bold accent.
      labels.forEachIndexed { index, label ->
        Text(
          if (index == today) "今" else label,
          modifier = Modifier.weight(1f),
          color = if (index == today) colors.accent else colors.subtle,
          fontSize = 10.sp,
          fontWeight = if (index == today) FontWeight.Bold else FontWeight.Normal,
          textAlign = TextAlign.Center,
        )
      }
    }
  }
}

/**
 * One ranked group card. rank is zero-based: it is displayed as rank + 1, and it picks Gold,
 * Silver, or Bronze for indices 0 to 2, with muted text for any lower rank.
 */
@Composable
private fun GroupRow(rank: Int, group: HomeGroup, busy: Boolean, error: String?, onClick: () -> Unit) {
  val colors = KcTheme.colors
  val rankColors = listOf(Gold, Silver, Bronze)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 12.dp, vertical = 4.dp)
      .clip(RoundedCornerShape(14.dp))
      .background(colors.panel)
      .padding(12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        "${rank + 1}",
        modifier = Modifier.width(26.dp),
        color = rankColors.getOrElse(rank) { colors.muted },
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold,
      )
      Avatar(url = group.avatarUrl, name = group.name, seed = group.id, size = 44.dp)
      Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
        Text(group.name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
          "${String.format("%,d", group.memberCount)} 成员 · 本周 ${compactCount(group.recentMessageCount)} 消息",
          color = colors.muted,
          style = KcTheme.type.caption,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      // These give three button states: open (not joined, no pending request), pending (not
      // joined, status "pending"), or joined, which falls through to accentSoft and accent.
      val pending = !group.joined && group.joinRequestStatus == "pending"
      val open = !group.joined && !pending
      // While busy, the label overrides actionLabel. Otherwise the text comes from the group
      // itself, and only the colours are decided here.
      val label = when {
        busy -> "处理中…"
        else -> group.actionLabel
      }
      Text(
        label,
        modifier = Modifier
          .tap(enabled = !busy && !pending, scale = 0.94f, onClick = onClick)
          .clip(RoundedCornerShape(16.dp))
          .background(if (open) colors.fill else if (pending) colors.panelMuted else colors.accentSoft)
          .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (open) colors.onFill else if (pending) colors.subtle else colors.accent,
        style = KcTheme.type.caption,
        fontWeight = FontWeight.SemiBold,
      )
    }
    if (error != null) {
      // The 26dp start padding matches the rank column width, so the error lines up under the
      // avatar.
      Text(error, modifier = Modifier.padding(start = 26.dp, top = 6.dp), color = colors.danger, style = KcTheme.type.caption)
    }
  }
}

/**
 * A fixed 84dp-wide tap target for the creators strip: the avatar, an ellipsized name, and a
 * compact follower count.
 */
@Composable
internal fun CreatorChip(creator: CcwCreator, onClick: () -> Unit) {
  val colors = KcTheme.colors
  Column(
    modifier = Modifier.width(84.dp).tap(scale = 0.95f, onClick = onClick).padding(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Avatar(url = creator.avatarUrl, name = creator.displayName, seed = creator.id, size = 56.dp)
    Text(
      creator.displayName,
      modifier = Modifier.padding(top = 6.dp),
      color = colors.text,
      style = KcTheme.type.caption,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Text(compactCount(creator.followerCount) + " 粉丝", color = colors.subtle, fontSize = 10.5.sp)
  }
}

/**
 * Join-request form. answer lives only in this dialog's remembered state and is trimmed before it
 * is passed to onSubmit.
 */
@Composable
private fun JoinRequestDialog(
  group: HomeGroup,
  busy: Boolean,
  error: String?,
  onSubmit: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  val colors = KcTheme.colors
  var answer by remember { mutableStateOf("") }
  // In "question" mode an answer is required. Otherwise the text is an optional note, and an empty
  // string can be submitted.
  val question = group.joinMode == "question"
  val canSubmit = !busy && (!question || answer.isNotBlank())
  AlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    confirmButton = {
      TextButton(onClick = { onSubmit(answer.trim()) }, enabled = canSubmit) {
        Text(if (busy) "提交中…" else "提交申请")
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, enabled = !busy) {
        Text("取消")
      }
    },
    title = {
      Text(if (question) "回答入群问题" else "申请加入「${group.name}」")
    },
    text = {
      Column {
        if (question) {
          Text(
            group.joinQuestion?.takeIf { it.isNotBlank() } ?: "请回答群主设置的问题",
            color = colors.muted,
            style = KcTheme.type.secondary,
          )
        }
        Box(
          modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .padding(12.dp),
        ) {
          // BasicTextField draws no placeholder of its own. This Text sits behind the field in the
          // same Box and disappears once any character is typed.
          if (answer.isEmpty()) {
            Text(
              if (question) "你的回答" else "申请说明（选填）",
              color = colors.subtle,
              style = KcTheme.type.body,
            )
          }
          BasicTextField(
            value = answer,
            onValueChange = { if (it.length <= 200) answer = it },
            textStyle = KcTheme.type.body.copy(color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth(),
          )
        }
        error?.let { message ->
          Text(message, modifier = Modifier.padding(top = 8.dp), color = colors.danger, style = KcTheme.type.caption)
        }
      }
    },
  )
}

/**
 * Maps the local clock hour to a greeting: 5–11 morning, 12–13 noon, 14–17 afternoon, 18–23
 * evening. Hours 0–4 fall to the late-night line.
 */
private fun greeting(): String = when (LocalTime.now().hour) {
  in 5..11 -> "早上好"
  in 12..13 -> "中午好"
  in 14..17 -> "下午好"
  in 18..23 -> "晚上好"
  else -> "夜深了"
}

/**
 * Values from one million up switch to millions with two decimals, e.g. 2,345,678 becomes "2.35M".
 * Smaller values keep full digit grouping, e.g. 999,999 stays "999,999".
 */
private fun bigNumber(value: Long): String = if (value >= 1_000_000L) {
  String.format("%.2fM", value / 1_000_000.0)
} else {
  String.format("%,d", value)
}

/**
 * Medal colours for the top three ranks, indexed 0 to 2 in GroupRow.
 */
private val Gold = Color(0xFFE9A112)
private val Silver = Color(0xFF8E98AB)
private val Bronze = Color(0xFFC0743A)
