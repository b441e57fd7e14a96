/*
 * Renders the reaction chooser for one message in one of two layouts, picked by the caller-owned
 * expanded flag. The collapsed layout is a pill holding up to six quick emojis and an expand
 * button. The expanded layout is a scrollable category bar above a lazy grid in which each
 * category's header sits inline with its emojis. Both layouts share myEmojis, which marks the
 * user's existing reactions, and selectWithEmoji, which records new picks before forwarding them.
 * In the expanded layout, categoryOffsets ties each bar icon to its header's index in the grid,
 * and both tap-to-scroll and scroll-driven highlighting depend on it.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

// 灰度化:enabled 时以饱和度为 0 的色彩矩阵离屏绘制内容
private fun Modifier.grayscale(enabled: Boolean): Modifier =
    if (!enabled) this else drawWithCache {
        // The Paint is built inside drawWithCache, so it is created again only when the cache is
        // invalidated (for example on a size change), not on every frame.
        val paint = Paint().apply {
            // Zero saturation keeps only luminance, so colour emoji glyphs, which ignore the text
            // colour, are also drawn grey.
            colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
        }
        onDrawWithContent {
            // Content is drawn into an offscreen layer, and on restore that layer is composited
            // through the paint's colour filter. saveLayer and restore must stay paired, or later
            // drawing would also go into the layer.
            drawContext.canvas.saveLayer(size.toRect(), paint)
            drawContent()
            drawContext.canvas.restore()
        }
    }

/**
 * 表情 reaction 选择器
 *
 * 折叠态为一行快捷表情加展开钮;展开态为分类导航加完整表情网格。
 * 候选:用户最近使用 -> 高频默认 -> 分类面板。
 */
@Composable
fun ReactionPicker(
    message: Message,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    availableWidth: Dp,
    onPick: (emoji: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = KcTheme.colors
    // The same context is used to read recents and to write new picks.
    val ctx = LocalContext.current
    // 读取持久化最近使用。
    val recents = remember { ReactionRecents.read(ctx) }
    // 从消息已有的 reactions 算出哪些 emoji 已被自己点过(决定高亮 + 已选集)。
    val myEmojis = remember(message.reactions) {
        // The set is rebuilt only when the reactions list changes. It drives both the highlight
        // tint and the rule that deselecting does not count as a recent use.
        message.reactions.filter { it.reactedByMe }.map { it.emoji }.toSet()
    }
    // 选中回调:已选的是取消,不算进历史;新选的先存进最近使用,再上报。
    val selectWithEmoji = remember(onPick, myEmojis, ctx) {
        { emoji: String ->
            if (emoji !in myEmojis) ReactionRecents.remember(ctx, emoji)
            // onPick fires for both adding and removing a reaction. Only emojis not yet in
            // myEmojis are written to ReactionRecents.
            onPick(emoji)
        }
    }

    // recents is remembered without keys, so picks made while the picker stays composed only show
    // up after it leaves composition and is composed again. The early return keeps the
    // expanded-only state (grid scroll position, clicked category) out of composition while
    // collapsed, so expanding starts at the top.
    if (!expanded) {
        // 折叠态:用户最近使用优先,不足 6 个时按常用补齐。
        val quick = remember(recents) { (recents + DefaultFrequentReactions).distinct().take(6) }
        Row(
            modifier = modifier
                .shadow(elevation = 8.dp, shape = CircleShape)
                .background(colors.raised, CircleShape)
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Example: with recents [A, B] and defaults [B, C, D, E, F, G], distinct gives A–G and
            // take(6) leaves A–F. Recents always come first.
            quick.forEach { emoji ->
                val active = emoji in myEmojis
                // Clipping before clickable confines both the ripple and the tint to the circle.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .then(
                            if (active) Modifier.background(
                                colors.text.copy(alpha = 0.06f),
                            ) else Modifier,
                        )
                        .clickable { selectWithEmoji(emoji) },
                    contentAlignment = Alignment.Center,
                ) { Text(text = emoji, fontSize = 26.sp) }
            }
            // 展开按钮:+ 图标(弱化胶囊)
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colors.text.copy(alpha = 0.06f))
                    .clickable { onExpandedChange(true) },
                contentAlignment = Alignment.Center,
            ) {
                // The text argument serves as the accessibility label for the icon-only button.
                KcIcon(KcIcons.plus, colors.muted, Modifier, 18.dp, "展开更多表情")
            }
        }
        // Stops here so the expanded layout below is never composed alongside the collapsed row.
        return
    }

    // 展开态:最近使用(无历史时回落常用)在前,其后接全部分类
    val allCategories = remember(recents) {
        (listOf(
            if (recents.isNotEmpty())
                ReactionCategory("recent", "最近使用", "🕘", recents)
            else ReactionCategory("recent", "常用", "🕘", DefaultFrequentReactions)
        ) + ReactionCategories)
    }

    // 每类首项的扁平索引:第 i 类紧随其前面所有表头(各跨整行) + 表情的位置,
    // "滚到哪一类就亮哪一类"按可见首项落在哪个区间判定,支持回溯
    val categoryOffsets = remember(allCategories) {
        // The running start counts one header item plus each emoji item in every earlier category.
        // Example: sizes 3 and 5 give offsets [0, 4], since the second header follows header 0 and
        // emojis 1–3.
        var start = 0
        allCategories.map { category ->
            val at = start
            start += 1 + category.emojis.size
            at
        }
    }
    // Both the category bar (reading firstVisibleItemIndex) and the click handler (scrolling) use
    // this one grid state.
    val gridState = rememberLazyGridState()
    // The scope is tied to this composition, so a running scroll animation is cancelled if the
    // panel leaves.
    val scope = rememberCoroutineScope()
    // 点击快速定位期间的目标类;null = 跟随滚动派生。
    var clickedCategory by remember { mutableStateOf<Int?>(null) }
    // derivedStateOf only notifies readers when the computed index changes, so scrolling within
    // one category does not recompose the bar. Example: offsets [0, 4, 10] with first visible item
    // 6 give indexOfLast{≤6} = 1. The firstVisibleItemIndex > 0 guard keeps a grid that fits
    // without scrolling on the first category.
    val activeCategory by remember(categoryOffsets) {
        derivedStateOf {
            // 滚到底时亮最后一类(末尾短类的表头到不了顶);否则按可见首项所在区间判定
            if (!gridState.canScrollForward && gridState.firstVisibleItemIndex > 0) categoryOffsets.lastIndex
            else categoryOffsets.indexOfLast { it <= gridState.firstVisibleItemIndex }.coerceAtLeast(0)
        }
    }
    // A pending click target overrides the scroll-derived index until its animation ends.
    val highlightedCategory = clickedCategory ?: activeCategory

    // 展开态:完整 emoji 面板
    val panelShape = RoundedCornerShape(22.dp)
    // The grid height is min(availableWidth − 56dp, 340dp). For example, 360dp of width gives
    // 304dp and 420dp gives 340dp. The clip comes last so the ripples of nav items and grid cells
    // stay inside the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 8.dp, shape = panelShape)
            .background(colors.raised, panelShape)
            .border(0.5.dp, colors.border, panelShape)
            .clip(panelShape),
    ) {
        // 顶部分类快速导航:各类图标,点图标平滑滚到该类;末尾收起钮
        // 横向可滚动:放不下时横滑看全
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 6.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the icon strip all the width left after the fixed collapse button,
            // and horizontalScroll reveals any icons that overflow it.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // categoryIndex must match the index into categoryOffsets and the value compared
                // with highlightedCategory, which holds because both come from allCategories in
                // the same order.
                allCategories.forEachIndexed { categoryIndex, category ->
                    val active = categoryIndex == highlightedCategory
                    Column(
                        modifier = Modifier
                            .width(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                // 先翻高亮(免滚动期间高亮乱跳),再滚;协程随组合取消
                                clickedCategory = categoryIndex
                                // animateScrollToItem suspends until the header reaches the top.
                                // The equality check stops an older coroutine from clearing a
                                // target set by a newer tap.
                                scope.launch {
                                    gridState.animateScrollToItem(categoryOffsets[categoryIndex])
                                    if (clickedCategory == categoryIndex) clickedCategory = null
                                }
                            }
                            .padding(top = 6.dp, bottom = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Alpha dims monochrome glyphs, while grayscale is what removes colour
                        // from colour emoji glyphs.
                        Text(
                            text = category.icon,
                            // 未选分类灰度化(激活满彩);彩色 emoji 字色调不着
                            modifier = Modifier.grayscale(!active),
                            color = colors.text.copy(alpha = if (active) 1f else 0.42f),
                            fontSize = 19.sp,
                        )
                        // 激活指示条:极细胶囊居中,替底边线(未激活透明占位,点击区齐整)
                        Box(
                            modifier = Modifier
                                .padding(top = 5.dp)
                                .size(14.dp, 2.dp)
                                .clip(CircleShape)
                                .background(
                                    if (active) colors.text else colors.text.copy(alpha = 0f),
                                ),
                        )
                    }
                }
            }
            // 收起钮:在导航右侧尽头
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(colors.text.copy(alpha = 0.06f))
                    .clickable { onExpandedChange(false) },
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.chevronDown, colors.muted, Modifier, 16.dp, "收起") }
        }
        // 分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(colors.border),
        )
        // 分类化面板:各类 header + 自适应 emoji 网格;header 跨整行
        // 高度:可用宽度减 56dp,封顶 340dp
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 42.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(min(availableWidth - 56.dp, 340.dp)),
            state = gridState,
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 10.dp),
        ) {
            // Items are emitted as a header followed by its emojis, category by category, which is
            // exactly the layout categoryOffsets assumes. Reordering these items or adding extra
            // ones would make the bar scroll to and highlight the wrong places.
            allCategories.forEach { category ->
                // 各类 header 内联:随内容自然滚动
                // key 用 "h-" 前缀与表情格的 key 区分
                item(
                    key = "h-${category.id}",
                    span = { GridItemSpan(maxLineSpan) },
                    contentType = "title",
                ) {
                    // Spanning maxLineSpan makes the header fill its own row while still counting
                    // as a single flat item, which is the "1 +" in the offset sum.
                    Text(
                        text = category.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        textAlign = TextAlign.Center,
                        color = colors.muted,
                        fontSize = 13.sp,
                    )
                }
                // Keys are prefixed with the category id, so an emoji in both the recent category
                // and a regular one gets distinct keys. An emoji repeated within one category
                // would produce a duplicate key, which the lazy grid does not allow.
                category.emojis.forEach { emoji ->
                    item(
                        key = "${category.id}-$emoji",
                        contentType = "emoji",
                    ) {
                        val active = emoji in myEmojis
                        // Only the height is fixed, while the width comes from the adaptive
                        // columns. Example: 344dp of width minus 16dp of padding leaves 328dp,
                        // which fits floor(328/42) = 7 columns of about 46.9dp each.
                        Box(
                            modifier = Modifier
                                .height(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .then(
                                    if (active) Modifier.background(
                                        colors.text.copy(alpha = 0.06f),
                                        RoundedCornerShape(10.dp),
                                    ) else Modifier,
                                )
                                .clickable { selectWithEmoji(emoji) },
                            contentAlignment = Alignment.Center,
                        ) { Text(text = emoji, fontSize = 26.sp) }
                    }
                }
            }
        }
    }
}
