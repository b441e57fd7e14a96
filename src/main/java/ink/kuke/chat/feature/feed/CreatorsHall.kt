/*
 * Renders the creators leaderboard screen. CreatorsHall picks one of three views from a
 * CreatorsState: a skeleton, a retry box, or a pull-to-refresh list. It asks for more pages as the
 * list nears its end. The list is a header, then a podium holding the first three creators ordered
 * 2-1-3, then one row per remaining creator ranked from 4, then a footer. Podium, rows and
 * skeleton share the medal colours, the tabular digit style and the spacing values, so the
 * placeholder lines up with the real layout. The only local state is the scroll position and the
 * header's rule toggle; every action goes out through the callbacks.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * "tnum" turns on the OpenType tabular-figures feature, so every digit has the same advance width
 * and ranks and follower counts stay aligned from row to row.
 */
private val Tabular = TextStyle(fontFeatureSettings = "tnum")

// 名单行分隔线的左缩进：行内边距 + 名次列 + 头像 + 头像后间距。
private val RowInset = 12.dp + 28.dp + 44.dp + 12.dp

// 前三名的金/银/铜色，深色与浅色主题各一组。
private fun medal(rank: Int, colors: KcColors): Color = when (rank) {
    // Any rank other than 1 or 2 falls to bronze; the callers here pass only 1 to 3 (the podium
    // slots, and rank 1 for the card glow).
    1 -> if (colors.isDark) Color(0xFFF2C14E) else Color(0xFFD99A0B) // 金
    2 -> if (colors.isDark) Color(0xFFC3CBD8) else Color(0xFF8E99AB) // 银
    else -> if (colors.isDark) Color(0xFFE0A274) else Color(0xFFB86B34) // 铜
}

/**
 * 大佬入住名人堂——组件自管 loading / error / empty / body。
 *
 * 首次加载尚未完成时显示骨架；出错且名单为空时显示可重试的错误框。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreatorsHall(
    state: CreatorsState,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (creatorId: Long) -> Unit,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
) {
    // 显示用的总数，不小于已拉到的条数。
    val total = maxOf(state.total, state.items.size)
    Box(modifier.fillMaxSize()) {
        // Branch order matters. The skeleton shows only while the first load runs (loading and not
        // yet loaded), so a later reload keeps the list on screen. An error replaces the screen
        // only when there are no items; an error with items already present falls through to the
        // list.
        when {
            state.loading && !state.loaded -> HallSkeleton(showTitle)
            state.error != null && state.items.isEmpty() -> ErrorBox(state.error ?: "", onRetry)
            else -> {
                val listState = rememberLazyListState()
                // Keyed on items.size, the effect restarts whenever the list length changes, so
                // the check below compares against the current size rather than the one captured
                // when the effect first ran.
                LaunchedEffect(listState, state.items.size) {
                    // snapshotFlow emits the last visible lazy index only when it changes. That
                    // index also counts the header and podium, so lazy index n shows rank n + 2.
                    // With 20 creators the threshold is 15, reached while rank 17 is on screen,
                    // and onLoadMore fires again on each later change at or past it. With 5 or
                    // fewer creators the threshold is 0 or below, so it fires at once.
                    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
                        .collect { lastVisible ->
                            if (lastVisible >= state.items.size - 5) onLoadMore()
                        }
                }
                // isRefreshing is read straight from state, so the indicator stays until the
                // caller clears refreshing.
                PullToRefreshBox(isRefreshing = state.refreshing, onRefresh = onRefresh) {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 28.dp),
                    ) {
                        // The header appears in both the empty and the filled case; its count is
                        // the clamped total, e.g. state.total 0 with 25 items loaded shows 25.
                        item(key = "hall-head") { HallHeader(total, showTitle) }
                        // This point is reached with an empty list only when no error is set and
                        // the first load is not running, so the empty card takes the place of the
                        // podium and footer.
                        if (state.items.isEmpty()) {
                            item(key = "hall-empty") { HallEmpty() }
                        } else {
                            // Podium receives the whole list but reads only indices 0 to 2.
                            item(key = "hall-podium") { Podium(state.items, onOpen) }
                            // drop(3) yields an empty list for three or fewer creators, leaving
                            // just the podium and footer.
                            val rest = state.items.drop(3)
                            // Rows are keyed by creator id, so scroll position follows creators as
                            // pages are appended; ids must be unique, since LazyColumn rejects
                            // duplicate keys. i indexes rest, so the rank is i + 4 (rest[0] is the
                            // fourth creator), and isFirst/isLast tell the row which corners to
                            // round.
                            itemsIndexed(rest, key = { _, creator -> creator.id }) { i, creator ->
                                RankRow(i + 4, creator, isFirst = i == 0, isLast = i == rest.lastIndex) {
                                    onOpen(creator.id)
                                }
                            }
                            // CreatorsHallLoadingFooter is called with the state, and the
                            // composable it returns is invoked here.
                            item(key = "hall-foot") { CreatorsHallLoadingFooter(state)() }
                        }
                    }
                }
            }
        }
    }
}

/** 页头：可选的大标题 + 人数子标题 + 点信息图标展开的入住规则。 */
@Composable
internal fun HallHeader(count: Int, showTitle: Boolean) {
    val colors = KcTheme.colors
    // rememberSaveable keeps the rule panel open or closed across configuration changes and
    // saved-state restoration.
    var showRule by rememberSaveable { mutableStateOf(false) }
    // "%,d" groups thousands with the default locale's separator, e.g. 12345 becomes "12,345" in
    // an English locale; a count of 0 or below drops the number from the subtitle.
    val subtitle = if (count > 0) "${"%,d".format(count)} 位 CCW 创作者 · 按粉丝数排序" else "CCW 创作者 · 按粉丝数排序"
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = if (showTitle) 16.dp else 12.dp, end = 10.dp, bottom = 12.dp)) {
        if (showTitle) {
            Text(
                "大佬入住",
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Row(Modifier.padding(top = if (showTitle) 2.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, fill = false) lets a long subtitle shrink to leave room for the icon box
            // without stretching a short one, so the icon stays right after the text.
            Text(
                subtitle,
                style = KcTheme.type.secondary,
                color = colors.muted,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The 32dp box gives a larger touch target than the 16dp icon; tapping toggles
            // showRule, which also switches the icon tint to accent.
            Box(
                Modifier.size(32.dp).tap(scale = 0.9f) { showRule = !showRule },
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(
                    KcIcons.info,
                    tint = if (showRule) colors.accent else colors.subtle,
                    size = 16.dp,
                    contentDescription = "入住规则",
                )
            }
        }
        // 入住规则说明，可展开/收起。
        AnimatedVisibility(showRule, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            Text(
                "已绑定 CCW、粉丝超过 1,000 的创作者会自动入住，名单每天随 CCW 数据更新。",
                style = KcTheme.type.caption,
                color = colors.muted,
                modifier = Modifier
                    .padding(top = 4.dp, end = 6.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.panelMuted)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

/** 前三名领奖台：三槽等分，卡片顶部带一层第一名奖牌色的渐变。 */
@Composable
internal fun Podium(items: List<CcwCreator>, onOpen: (Long) -> Unit) {
    val colors = KcTheme.colors
    // Only first place's colour tints the card, at 10% alpha in the dark theme and 9% in the light
    // one.
    val glow = medal(1, colors).copy(alpha = if (colors.isDark) 0.10f else 0.09f)
    // 领奖台顺序 2-1-3（1 居中），只渲染实际存在的名次。
    val slots = listOf(1, 0, 2).filter { it < items.size }
    // Bottom alignment lines up the slot bottoms, so the taller first-place column, with its crown
    // and larger avatar, rises above the other two.
    Row(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(colors.panel)
            .drawBehind {
                // Placed after background in the chain, the gradient paints over the panel colour
                // and under the content, fading from the glow at the top to transparent at 70% of
                // the card height.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(glow, Color.Transparent), startY = 0f, endY = size.height * 0.7f,
                    ),
                )
            }
            .padding(start = 6.dp, top = 16.dp, end = 6.dp, bottom = 16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        slots.forEach { i ->
            val creator = items[i]
            // rank = i + 1 turns the list index back into the place shown on the badge and used
            // for the medal colour.
            PodiumSlot(
                creator, rank = i + 1,
                onClick = { onOpen(creator.id) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** 领奖台单人：第一名带皇冠，奖牌色戒指头像 + 名次徽标，下方名字（限 1 行）和粉丝数。 */
@Composable
private fun PodiumSlot(creator: CcwCreator, rank: Int, onClick: () -> Unit, modifier: Modifier) {
    val colors = KcTheme.colors
    val accent = medal(rank, colors)
    val isTop = rank == 1
    // The ring box is avatarSize + 8dp, with 4dp padding inside a 2dp border: 68dp gives a 76dp
    // ring for first place, and 54dp gives 62dp for the others.
    val avatarSize = if (isTop) 68.dp else 54.dp
    Column(
        modifier.tap(scale = 0.95f, onClick = onClick)
            .padding(horizontal = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isTop) {
            KcIcon(KcIcons.crown, tint = accent, modifier = Modifier.padding(bottom = 4.dp), size = 18.dp)
        }
        // 名次徽标压在头像底边，向下偏移 8dp。
        Box(contentAlignment = Alignment.BottomCenter) {
            Box(
                Modifier
                    .size(avatarSize + 8.dp)
                    .border(2.dp, accent, CircleShape)
                    .padding(4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Avatar(creator.avatarUrl, creator.displayName, creator.id, size = avatarSize, modifier = Modifier.clip(CircleShape))
            }
            // offset shifts the badge 8dp down without changing its measured position, so it
            // overlaps the ring's bottom edge; the name's 14dp top padding leaves space for the
            // part that hangs below. The panel-coloured layer, padded 2dp before the second clip,
            // outlines the medal disc against the avatar ring.
            Box(
                Modifier
                    .offset(y = 8.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(colors.panel)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) {
                Text("$rank", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.ExtraBold, style = Tabular)
            }
        }
        Text(
            creator.displayName,
            style = KcTheme.type.secondary,
            fontWeight = FontWeight.SemiBold,
            color = colors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 14.dp),
        )
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                wanCount(creator.followerCount),
                color = colors.text,
                fontSize = if (isTop) 15.sp else 13.5.sp,
                fontWeight = FontWeight.Bold,
                style = Tabular,
            )
            Text(" 粉丝", style = KcTheme.type.caption, color = colors.subtle)
        }
    }
}

/** 名单行（第 4 名起）：名次、头像、名字 + 简介、粉丝数。首行顶部、末行底部 18 圆角，行间细分隔线。 */
@Composable
internal fun RankRow(rank: Int, creator: CcwCreator, isFirst: Boolean, isLast: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    // Rows are separate lazy items stacked edge to edge. Rounding only the first row's top and the
    // last row's bottom makes them read as one card, and a single row is both first and last, so
    // it gets all four corners.
    val shape = RoundedCornerShape(
        topStart = if (isFirst) 18.dp else 0.dp,
        topEnd = if (isFirst) 18.dp else 0.dp,
        bottomStart = if (isLast) 18.dp else 0.dp,
        bottomEnd = if (isLast) 18.dp else 0.dp,
    )
    // Only the first row carries the 12dp top gap that separates the card from the podium; the
    // 12dp sides match the podium's inset.
    Column(
        Modifier
            .padding(start = 12.dp, top = if (isFirst) 12.dp else 0.dp, end = 12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.panel),
    ) {
        // The divider sits at the top of every row except the first, indented by RowInset (12 + 28
        // + 44 + 12 = 96dp), so it starts under the name column rather than under the rank and
        // avatar.
        if (!isFirst) Box(
            Modifier.padding(start = RowInset).fillMaxWidth().height(0.7.dp).background(colors.border),
        )
        Row(
            Modifier.fillMaxWidth().tap(onClick = onClick, scale = 0.98f)
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 28dp rank column keeps every avatar at the same x position whatever the
            // rank's width, which the divider inset relies on.
            Text("$rank", Modifier.width(28.dp), color = colors.subtle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, style = Tabular)
            Avatar(creator.avatarUrl, creator.displayName, creator.id, size = 44.dp)
            // weight(1f) gives the text column the width left after the rank, avatar and follower
            // count, so long names and intros ellipsize instead of pushing the count off the row.
            Column(Modifier.weight(1f).padding(start = 12.dp, end = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets the name shrink to make room for the badge while keeping
                    // the badge right after a short name.
                    Text(
                        creator.displayName,
                        color = colors.text,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = KcTheme.type.rowTitle,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    KcIcon(
                        KcIcons.badgeCheck,
                        tint = colors.accent,
                        modifier = Modifier.padding(start = 4.dp),
                        size = 15.dp,
                        contentDescription = "CCW 已验证",
                    )
                }
                // 简介为空时用默认副标题。
                Text(
                    if (creator.intro.isBlank()) "CCW 创作者" else creator.intro,
                    color = colors.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = KcTheme.type.caption,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    wanCount(creator.followerCount),
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    style = Tabular,
                )
                Text("粉丝", color = colors.subtle, fontSize = 11.sp)
            }
        }
    }
}

/** 名人堂空态居中卡。 */
@Composable
private fun HallEmpty() {
    val colors = KcTheme.colors
    // Uses the same 12dp inset and 18dp corner radius as the ranked-row card.
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.panel)
            .padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KcIcon(KcIcons.award, tint = colors.subtle, size = 32.dp)
        Text("还没有创作者入住", style = KcTheme.type.rowTitle, color = colors.text, modifier = Modifier.padding(top = 10.dp))
        Text("绑定 CCW 并拥有 1,000 以上粉丝，就会出现在这里", style = KcTheme.type.caption, color = colors.muted, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 名人堂加载骨架——形状模仿真布局：标题条 + 领奖台卡（三槽）+ 名单行。 */
@Composable
private fun HallSkeleton(showTitle: Boolean) {
    val colors = KcTheme.colors
    // Every placeholder uses the theme's active colour; nothing here animates.
    val shade = colors.active
    // This sits outside the pull-to-refresh box and the lazy list, so the skeleton can't be
    // scrolled or refreshed.
    Column(Modifier.fillMaxSize()) {
        // 标题行骨架。
        Column(Modifier.padding(start = 16.dp, top = if (showTitle) 18.dp else 14.dp, bottom = 16.dp)) {
            if (showTitle) Box(Modifier.padding(bottom = 8.dp).width(104.dp).height(22.dp).clip(RoundedCornerShape(8.dp)).background(shade))
            Box(Modifier.width(180.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(shade))
        }
        // 领奖台三槽骨架。
        Row(
            Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(colors.panel)
                .padding(vertical = 20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Bottom,
        ) {
            // 62dp and 76dp match the real ring boxes (54 + 8 and 68 + 8), with the larger one in
            // the middle like first place; SpaceEvenly stands in for the real weighted slots.
            listOf(62.dp, 76.dp, 62.dp).forEach { size ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(size).clip(CircleShape).background(shade))
                    Box(Modifier.padding(top = 14.dp).width(56.dp).height(11.dp).clip(RoundedCornerShape(6.dp)).background(shade))
                    Box(Modifier.padding(top = 6.dp).width(40.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(shade))
                }
            }
        }
        // 名单行 ×5
        Column(Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.panel)) {
            repeat(5) {
                // The row geometry copies RankRow (12/11dp padding, 28dp rank column, 44dp avatar,
                // 12/10dp text padding), so real rows take the same places as these placeholders.
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(28.dp)) { Box(Modifier.size(12.dp).clip(RoundedCornerShape(4.dp)).background(shade)) }
                    Box(Modifier.size(44.dp).clip(CircleShape).background(shade))
                    Column(Modifier.weight(1f).padding(start = 12.dp, end = 10.dp)) {
                        Box(Modifier.width(110.dp).height(12.dp).clip(RoundedCornerShape(6.dp)).background(shade))
                        Box(Modifier.padding(top = 6.dp).fillMaxWidth(0.8f).height(10.dp).clip(RoundedCornerShape(5.dp)).background(shade))
                    }
                    Box(Modifier.width(36.dp).height(14.dp).clip(RoundedCornerShape(6.dp)).background(shade))
                }
            }
        }
    }
}
