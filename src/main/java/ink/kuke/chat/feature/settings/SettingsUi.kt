/*
 * Supplies the reusable Compose pieces that settings screens are built from. Pages own their state
 * and pass it in, and these functions draw it and report taps back through callbacks. Loading runs
 * from rememberLoader, which ties a suspend fetch to the composition and starts it, into LoadBox,
 * which switches on the loader's state and hands ready data to page content. Rows, switches,
 * segments and buttons share one tap pattern: clickable with no ripple indication, with disabled
 * or loading states shown by lowering colour alpha. SwitchRow places KcSwitch inside SettingsRow,
 * and LoadBox reuses CenterText and SecondaryButton, so changes to those show up on several
 * screens.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * 设置页共用组件：加载兜底、轻提示、分组卡、[SettingsRow] / [SwitchRow] / [KcSwitch] / [Segmented] /
 * [PrimaryButton] / [SecondaryButton] / [KcTextField] / 确认框 / 徽标。
 *
 * 行高 ≥52、主按钮 ≥44、次级按钮 ≥40；[ToastState] 由页面自持，本层只负责渲染。
 */

// -- 加载 / 轻提示 ------------------------------------------------------------------

/** 记住一个加载器：[keys] 变化时重建，进入组合即强制加载一次；[fetch] 总取最新传入的那个。 */
@Composable
fun <T> rememberLoader(vararg keys: Any?, slot: CacheSlot<T & Any>? = null, fetch: suspend () -> T): Loader<T> {
    // This scope is handed to the Loader and is cancelled when this call leaves the composition.
    val scope = rememberCoroutineScope()
    // Wrapping fetch in rememberUpdatedState lets the loader's lambda read latest.value at call
    // time, so a recomposition that passes a new fetch needs no new Loader and never runs a stale
    // lambda that captured old parameters.
    val latest = rememberUpdatedState(fetch)
    // Only keys rebuild the loader. A change to fetch alone is picked up through latest, and slot
    // is read only when a new Loader is created.
    val loader = remember(*keys) { Loader(scope, slot) { latest.value() } }
    // Keying the effect on the loader instance makes load(true) run once per loader. When keys
    // change, the old effect is cancelled and the new loader starts its own load.
    LaunchedEffect(loader) { loader.load(true) }
    return loader
}

/** 按加载状态渲染（可下拉刷新）：加载中提示、失败时显示原因与重试、就绪时交给 [content]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> LoadBox(
    loader: Loader<T>,
    modifier: Modifier = Modifier.fillMaxSize(),
    content: @Composable (T) -> Unit,
) {
    // The spinner follows loader.refreshing. Pulling calls load() with its default argument,
    // unlike the initial load(true).
    PullToRefreshBox(
        isRefreshing = loader.refreshing,
        onRefresh = { loader.load() },
        modifier = modifier,
    ) {
        // State is read once into a local, so the Failed and Ready branches can use message and
        // data directly. Each of the three branches fills the refresh box.
        when (val state = loader.state) {
            is Load.Loading -> CenterText("正在加载…")
            is Load.Failed -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 32 dp side padding and centred alignment make long error messages wrap
                // inside the centred column.
                Text(
                    state.message,
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = KcTheme.colors.muted,
                    style = KcTheme.type.secondary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                // Retry calls the same load() as a pull-to-refresh.
                SecondaryButton("重试", onClick = { loader.load() })
            }
            is Load.Ready -> content(state.data)
        }
    }
}

/** 铺满并居中的一段灰字。 */
@Composable
fun CenterText(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then fillMaxSize, so the box fills whatever space the
    // caller leaves it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text,
            modifier = Modifier.padding(32.dp),
            color = KcTheme.colors.muted,
            style = KcTheme.type.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The ToastState is remembered without keys, so one instance lives as long as the calling page
 * stays composed. The page passes it to ToastHost for drawing.
 */
@Composable
fun rememberToast(): ToastState = remember { ToastState() }

/** 顶部居中的轻提示；无消息时不渲染。 */
@Composable
fun BoxScope.ToastHost(state: ToastState) {
    // Returning early on a null message adds nothing to the layout, so no empty pill is drawn.
    val message = state.message ?: return
    // Modifier order matters here. Status-bar and outer padding come before clip and background,
    // so the pill sits below the status bar with margins around it. The padding after background
    // becomes the pill's inner spacing.
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(KcTheme.colors.text.copy(alpha = 0.88f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // Colours are inverted for contrast: the pill uses the text colour at 88% alpha as its
        // background and the panel colour for its text.
        Text(message, color = KcTheme.colors.panel, style = KcTheme.type.secondary)
    }
}

// -- 列表分组 -----------------------------------------------------------------------

/** 分组小标题（灰字）。 */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier wraps this padding, so an outer modifier cannot remove the fixed
    // spacing above and below the label.
    Text(
        text,
        modifier = modifier.padding(start = 20.dp, top = 18.dp, bottom = 6.dp),
        color = KcTheme.colors.muted,
        style = KcTheme.type.group,
    )
}

/** 面板色圆角分组卡，行间用 [RowDivider]。 */
@Composable
fun GroupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Horizontal padding comes before fillMaxWidth and clip, so the card is inset 16 dp from each
    // side, and the rounded clip and panel background cover only that inset area.
    Column(
        modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(KcTheme.colors.panel),
        content = content,
    )
}

/** 行内分隔线（[inset]=左缩进，默认 52）。 */
@Composable
fun RowDivider(inset: Int = 52) {
    // Inset is taken as a dp count. Because padding precedes background, the 1 dp line starts
    // inset dp from the left and the gap stays unpainted.
    Box(
        Modifier
            .padding(start = inset.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(KcTheme.colors.border),
    )
}

/**
 * 通用设置行（高 ≥52）：左图标 + 标题(+副标题) + 右侧值/未读点 + chevron/尾部控件。
 * [onClick]=null 时整行不可点，也不显示 chevron。
 */
@Composable
fun SettingsRow(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconColor: Color = KcTheme.colors.accent,
    iconBadge: Boolean = false,
    subtitle: String? = null,
    value: String? = null,
    valueColor: Color = KcTheme.colors.muted,
    danger: Boolean = false,
    chevron: Boolean = true,
    unread: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val interaction = rememberInteraction()
    // heightIn(min = 52) comes before the 8 dp vertical padding, so 52 dp includes the padding and
    // leaves at least 36 dp for content, the same as the icon badge size.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(
                if (onClick != null) {
                    // With indication = null, a tap gives no ripple. A row without onClick gets a
                    // plain Modifier, so it takes no click handling at all.
                    Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            // danger overrides iconColor, and the result tints both the icon and its badge
            // background.
            val fg = if (danger) colors.danger else iconColor
            if (iconBadge) {
                // The badge is a 36 dp rounded square filled with the icon colour at 14% alpha
                // behind the 20 dp icon.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(fg.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { KcIcon(icon, tint = fg, size = 20.dp) }
            } else {
                KcIcon(icon, tint = fg, size = 20.dp)
            }
            Spacer(Modifier.width(14.dp))
        }
        // The weighted title column takes all leftover width, pushing the value, unread dot and
        // trailing content to the end.
        Column(Modifier.weight(1f)) {
            Text(title, color = if (danger) colors.danger else colors.text, style = type.rowTitle)
            if (subtitle != null) {
                Text(subtitle, color = colors.muted, style = type.caption, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The value is kept to one line and has no weight, so it is measured before the title
        // column takes the remaining width.
        if (value != null) {
            Text(
                value,
                color = valueColor,
                style = type.secondary,
                modifier = Modifier.padding(start = 8.dp),
                maxLines = 1,
            )
        }
        if (unread) {
            Box(Modifier.padding(start = 8.dp).size(8.dp).background(colors.unread, CircleShape))
        }
        trailing?.invoke()
        // The chevron needs all three conditions. For example, SwitchRow passes a trailing switch,
        // so its rows never show a chevron.
        if (chevron && trailing == null && onClick != null) {
            KcIcon(KcIcons.chevron, tint = colors.subtle, modifier = Modifier.padding(start = 4.dp), size = 16.dp)
        }
    }
}

// -- 开关 ---------------------------------------------------------------------------

/** 自绘开关：开=fill 色，关=borderStrong 色；禁用时半透明；thumb 弹簧位移。 */
@Composable
fun KcSwitch(checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val colors = KcTheme.colors
    // The track colour animates rather than jumping when checked flips.
    val track by animateColorAsState(
        targetValue = if (checked) colors.fill else colors.borderStrong,
        label = "track",
    )
    // The spring's 0.6 damping ratio lets the thumb overshoot slightly before it settles. The 3 dp
    // padding leaves 22 dp of height, which matches the thumb.
    val thumbX by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "thumb",
    )
    // This uses a bare interaction source and no pressScale, so the switch does not shrink on
    // press the way the buttons do.
    val interaction = remember { MutableInteractionSource() }
    // Disabled only halves the track alpha; the thumb stays opaque white.
    Box(
        Modifier
            .size(width = 46.dp, height = 28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(track.copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled) {
                // The switch holds no state of its own. It reports !checked and moves only when
                // the caller feeds the new value back in.
                onChange(!checked)
            }
            .padding(3.dp),
    ) {
        // The thumb's position comes only from the animated offset applied inside the padded
        // track.
        Box(
            Modifier
                .offset(x = thumbX)
                .size(22.dp)
                .background(Color.White, CircleShape),
        )
    }
}

/** 带标签的开关行（启用时点整行即切换）。 */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // When enabled, tapping the row or the switch both call onChange(!checked). When disabled, the
    // row gets onClick = null and the switch gets enabled = false, so neither responds.
    SettingsRow(
        title = title,
        icon = icon,
        subtitle = subtitle,
        chevron = false,
        onClick = if (enabled) {
            { onChange(!checked) }
        } else {
            null
        },
        trailing = { KcSwitch(checked, onChange, enabled) },
    )
}

// -- 分段选择器 ---------------------------------------------------------------------

/** 水平分段条（选中块用 raised 色，浮于 panelMuted 轨道之上）。 */
@Composable
fun Segmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = KcTheme.colors
    // The 3 dp padding inside the rounded track lets the selected block show as a raised piece
    // with a visible rim of track colour around it.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Segments are matched by index. A selected value outside options.indices, such as -1,
        // leaves every segment unhighlighted.
        for (i in options.indices) {
            val on = i == selected
            // remember inside the loop is keyed by call position, so each index keeps its own
            // interaction source across recompositions.
            val interaction = remember { MutableInteractionSource() }
            // The equal weights split the width evenly. For example, three options each get a
            // third of the width minus the 2 dp gaps.
            Box(
                Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) colors.raised else Color.Transparent)
                    .clickable(interactionSource = interaction, indication = null) { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    options[i],
                    color = if (on) colors.text else colors.muted,
                    style = KcTheme.type.secondary,
                    fontWeight = if (on) FontWeight.W600 else FontWeight.W400,
                    maxLines = 1,
                )
            }
        }
    }
}

// -- 按钮 ---------------------------------------------------------------------------

/** 主按钮（实心 fill 色或危险红；加载中显示「请稍候…」且不可点）。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    danger: Boolean = false,
    containerColor: Color? = null,
    contentColor: Color? = null,
) {
    val colors = KcTheme.colors
    val interaction = rememberInteraction()
    // Disabled and loading both turn off clicks and fade the background to 40% alpha.
    val effEnabled = enabled && !loading
    // containerColor takes priority. With containerColor set and danger = true, containerColor is
    // still used.
    val bg = containerColor ?: if (danger) colors.danger else colors.fill
    Box(
        modifier
            .heightIn(min = 44.dp)
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .background(if (effEnabled) bg else bg.copy(alpha = 0.4f))
            .clickable(interactionSource = interaction, indication = null, enabled = effEnabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the label text changes while loading. The content colour is not faded when
        // disabled, unlike in SecondaryButton.
        Text(
            if (loading) "请稍候…" else text,
            color = contentColor ?: colors.onFill,
            style = KcTheme.type.rowTitle,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
    }
}

/** 次级按钮（灰底、中等字重）。 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val colors = KcTheme.colors
    val interaction = rememberInteraction()
    // The danger colour applies only to the text; the background always stays panelMuted.
    val fg = if (danger) colors.danger else colors.text
    Box(
        modifier
            .heightIn(min = 40.dp)
            .pressScale(interaction)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.panelMuted)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled state is shown only by fading the text to 40% alpha.
        Text(
            text,
            color = if (enabled) fg else fg.copy(alpha = 0.4f),
            style = KcTheme.type.secondary,
            fontWeight = FontWeight.W500,
            maxLines = 1,
        )
    }
}

// -- 文本框 / 标签 ------------------------------------------------------------------

/**
 * 通用输入框（含占位符）。[minLines] 为最少行数；[maxLength] 为最大字数，超出的输入被忽略。
 * [numeric] 切数字键盘。
 */
@Composable
fun KcTextField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLength: Int = Int.MAX_VALUE,
    numeric: Boolean = false,
    enabled: Boolean = true,
) {
    val colors = KcTheme.colors
    // Only fontSize and lineHeight are copied from type.body into the input style, while the hint
    // uses the full body style.
    val type = KcTheme.type
    // The length check rejects an over-long edit as a whole instead of cutting it. For example,
    // with maxLength 5 and value "abcd", pasting "xyz" gives "abcdxyz", which is 7 characters, so
    // onChange is never called and the value stays "abcd".
    BasicTextField(
        value = value,
        onValueChange = { next -> if (next.length <= maxLength) onChange(next) },
        modifier = modifier,
        enabled = enabled,
        singleLine = singleLine,
        minLines = minLines,
        textStyle = TextStyle(color = colors.text, fontSize = type.body.fontSize, lineHeight = type.body.lineHeight),
        cursorBrush = SolidColor(colors.accent),
        keyboardOptions = if (numeric) {
            // numeric only changes the keyboard. The length check is the only filter, so non-digit
            // text that arrives anyway is still accepted.
            KeyboardOptions(keyboardType = KeyboardType.Number)
        } else {
            KeyboardOptions.Default
        },
        decorationBox = { inner ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.panelMuted)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // The hint is drawn in the same box beneath the input and shares its alignment, so
                // it shows exactly where typed text will appear. It disappears as soon as value is
                // non-empty.
                if (value.isEmpty()) Text(hint, color = colors.subtle, style = type.body)
                inner()
            }
        },
    )
}

/** 表单字段标签（灰小字）。 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // The label is padded 6 dp below, giving a fixed gap above the field that follows.
    Text(
        text,
        modifier = modifier.padding(bottom = 6.dp),
        color = KcTheme.colors.muted,
        style = KcTheme.type.caption,
    )
}

// -- 确认对话框 ---------------------------------------------------------------------

/** 确认框：确认时先关闭再执行 [onConfirm]。[danger]=破坏性操作确认色。 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    danger: Boolean = false,
) {
    val colors = KcTheme.colors
    // Both callbacks run in the same click, with onDismiss first. Any caller state that onConfirm
    // writes is therefore set after the dismiss state, so onConfirm's writes win if both touch the
    // same state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onConfirm()
            }) {
                // Only the confirm label changes colour for danger; the dismiss label stays muted.
                Text(confirmText, color = if (danger) colors.danger else colors.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = colors.muted)
            }
        },
        title = { Text(title, color = colors.text, style = KcTheme.type.title) },
        text = { Text(text, color = colors.muted, style = KcTheme.type.secondary) },
        containerColor = colors.panel,
    )
}

// -- 徽标 ---------------------------------------------------------------------------

/** 小标签徽标。[selected]=选中态白字实底，否则 14% 透底。 */
@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier, selected: Boolean = false) {
    // The padding follows the background, so it forms the tinted area around the text inside the 6
    // dp rounded corners.
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) color else color.copy(alpha = 0.14f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        // The size and weight are fixed here rather than taken from the theme, so pills look the
        // same wherever they are used.
        Text(
            text,
            color = if (selected) Color.White else color,
            fontSize = 11.sp,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
    }
}

// -- 页面容器 -----------------------------------------------------------------------

/** 子路由页外层：铺满并填 chat 底色。 */
@Composable
fun PageBody(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // fillMaxSize comes before background, so the chat colour covers the whole page behind content
    // placed through the BoxScope.
    Box(
        modifier
            .fillMaxSize()
            .background(KcTheme.colors.chat),
    ) {
        content()
    }
}
