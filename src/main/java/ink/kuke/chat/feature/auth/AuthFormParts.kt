/*
 * Compose building blocks for the sign-in and registration form: a two-tab switcher with a sliding
 * underline, a pill-shaped input field, a tinted alert row, a custom-outlined action button, and a
 * collapsible container. AuthTabs records each tab's measured position in a plain array and bumps
 * a counter, which restarts an effect that moves the underline animatables. BlockButton draws its
 * outline from a dp-unit path scaled by density. It hands its label, arrow and busy state to
 * SwapContent, which keeps the rendered value apart from the requested one and fades out before
 * swapping in. Collapsible drives a height fraction and an alpha from two Animatables and stops
 * composing its content once the height fraction reaches zero. AuthEase and CssEase are the shared
 * timing curves, and lineStyle supplies fixed line heights.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// 登录页表单组件：AuthTabs · AuthField · AuthAlert · BlockButton 等。

// 缓出曲线 cubic-bezier(0.2,0.8,0.2,1)：tab 滑块 / 标签切换 / 按钮淡入等动效同用。
internal val AuthEase = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

// 指定行高，文字在行内居中，首末行不裁剪额外行距。
internal fun lineStyle(lineHeight: Float) = TextStyle(
    lineHeight = lineHeight.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Two tabs: index 0 is sign-in (value false) and index 1 is registration (value true). The
 * underline follows the measured bounds of whichever tab matches register.
 */
@Composable
fun AuthTabs(
    register: Boolean,
    onSelect: (Boolean) -> Unit,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = KcTheme.colors
    // Holds (x, width) in pixels for each tab index. It is a plain array, not state, so writing it
    // triggers nothing. The change to placedCount is what tells the effect that new geometry is
    // available.
    val spots = remember { arrayOfNulls<Pair<Float, Float>>(2) }
    // Only ever increases, once for each real change to either tab's spot. Because it is an effect
    // key, a resize or re-layout restarts the effect with fresh numbers.
    val placedCount = remember { mutableIntStateOf(0) }
    // 下划线：位置与宽度同 420ms AuthEase 过渡；首次定位或减弱动效时直接跳到位
    val inkX = remember { Animatable(0f) }
    val inkW = remember { Animatable(0f) }
    // Stays false until the first spot has been applied. Until then the underline is not drawn, so
    // it never shows at x=0 with width 0 and then slides in.
    var placedOnce by remember { mutableStateOf(false) }

    // A new key cancels any running animation. The next one starts from wherever inkX and inkW
    // stopped, so a quick double tap reverses smoothly.
    LaunchedEffect(register, placedCount.intValue) {
        // If the selected tab has not been placed yet, nothing happens. Its later onPlaced bumps
        // the counter and reruns this effect.
        val (x, w) = spots[if (register) 1 else 0] ?: return@LaunchedEffect
        if (!placedOnce || reduceMotion) {
            inkX.snapTo(x); inkW.snapTo(w); placedOnce = true
        } else {
            // The x animation runs in a child coroutine so it moves in parallel with the width.
            // Both use the same 420ms spec and arrive together.
            launch { inkX.animateTo(x, tween(420, 0, AuthEase)) }
            inkW.animateTo(w, tween(420, 0, AuthEase))
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // 整排 tab 的 1dp 下边线；选中态下划线叠在其上
                val h = 1.dp.toPx()
                // drawBehind sees the full size, including the 1dp bottom padding added after it.
                // This baseline therefore fills that padded strip below the tab content.
                drawRect(c.border, Offset(0f, size.height - h), Size(size.width, h))
                if (placedOnce) {
                    // The 2dp underline covers the 1dp baseline and extends 1dp above it. A corner
                    // radius equal to its height is capped to half, which gives fully rounded
                    // ends.
                    val inkH = 2.dp.toPx()
                    drawRoundRect(
                        c.fill,
                        topLeft = Offset(inkX.value, size.height - inkH),
                        size = Size(inkW.value, inkH),
                        cornerRadius = CornerRadius(inkH),
                    )
                }
            }
            .padding(bottom = 1.dp),
    ) {
        // Tab x comes from positionInParent relative to this Row. The Row sits at the Box's left
        // edge because the only padding is at the bottom, so those x values are valid in the Box's
        // drawing coordinates.
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            listOf(false to "登录", true to "注册新账号").forEachIndexed { idx, (value, label) ->
                val color by animateColorAsState(
                    if (register == value) c.text else c.muted,
                    animationSpec = if (reduceMotion) snap() else tween(300, 0, AuthEase),
                    label = "tab",
                )
                // Passing indication = null with its own interaction source means a tap shows no
                // ripple. The only feedback is the color and underline change.
                val interaction = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .onPlaced { coords ->
                            val x = coords.positionInParent().x
                            val w = coords.size.width.toFloat()
                            // Pair compares by value, so repeated placement passes with unchanged
                            // geometry neither write nor bump, and the underline animation is not
                            // restarted.
                            if (spots[idx] != Pair(x, w)) {
                                spots[idx] = Pair(x, w); placedCount.intValue += 1
                            }
                        }
                        .clickable(interactionSource = interaction, indication = null, role = Role.Tab) { onSelect(value) }
                        .padding(top = 8.dp, bottom = 10.dp),
                ) {
                    Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, style = lineStyle(21f))
                }
            }
        }
    }
}

@Composable
fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    helper: String? = null,
    isPassword: Boolean = false,
    showPasswordToggle: Boolean = isPassword,
    keyboardType: KeyboardType = KeyboardType.Text,
    isLast: Boolean = false,
    onDone: () -> Unit = {},
    isError: Boolean = false,
    focusRequester: FocusRequester? = null,
    onFocusChange: (Boolean) -> Unit = {},
) {
    val c = KcTheme.colors
    val type = KcTheme.type
    // focused mirrors onFocusChanged and drives all three animated colors. visible is the field's
    // own reveal toggle and starts masked.
    var focused by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }

    // Error takes priority over focus. For example, a focused field in error shows the 65%-alpha
    // danger border, not the fill color.
    val border by animateColorAsState(
        when {
            isError -> c.danger.copy(alpha = 0.65f)
            focused -> c.fill
            else -> c.borderStrong
        },
        animationSpec = tween(180),
        label = "fieldBorder",
    )
    // The halo exists only while focused. When the field is also in error it uses a faint danger
    // tint instead of the fill tint.
    val ring by animateColorAsState(
        when {
            !focused -> Color.Transparent
            isError -> c.danger.copy(alpha = 0.15f)
            else -> c.fill.copy(alpha = 0.18f)
        },
        animationSpec = tween(180),
        label = "fieldRing",
    )
    val iconColor by animateColorAsState(
        if (focused) c.accent else c.subtle,
        animationSpec = tween(180),
        label = "fieldIcon",
    )

    Column(modifier = modifier) {
        // 标签行（与输入框之间 6dp）
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The label color sits 74% of the way from muted toward text.
            Text(label, color = lerp(c.muted, c.text, 0.74f), fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, style = lineStyle(18.75f))
            if (trailing != null) Text(trailing, color = c.subtle, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, style = lineStyle(18.75f))
        }
        // 输入框：面板底 + 实线描边（聚焦变填充色）+ 外圈光晕（聚焦时才有）
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .drawBehind {
                    // A radius of half the height (22dp for the 44dp row) makes both ends fully
                    // round.
                    val r = size.height / 2
                    val m = 3.dp.toPx()
                    if (ring.alpha > 0f) {
                        // drawBehind does not clip, so the halo spills 3dp past the field on every
                        // side. Radius r + m keeps it concentric with the pill, and it is skipped
                        // entirely once fully transparent.
                        drawRoundRect(ring, Offset(-m, -m), Size(size.width + 2 * m, size.height + 2 * m), CornerRadius(r + m))
                    }
                    drawRoundRect(c.panel, Offset.Zero, size, CornerRadius(r))
                    // Insetting the stroke by half its width keeps the whole 1dp line inside the
                    // bounds. Reducing the radius by the same amount keeps it concentric with the
                    // panel fill.
                    val sw = 1.dp.toPx()
                    drawRoundRect(
                        border,
                        topLeft = Offset(sw / 2, sw / 2),
                        size = Size(size.width - sw, size.height - sw),
                        cornerRadius = CornerRadius(r - sw / 2),
                        style = Stroke(sw),
                    )
                }
                .padding(start = 16.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KcIcon(leadingIcon, iconColor, size = 16.dp)
            // 输入胶囊内字号固定 14.5；占位同字号
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                textStyle = type.body.copy(color = c.text, fontSize = 14.5.sp),
                visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
                    imeAction = if (isLast) ImeAction.Done else ImeAction.Next,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                cursorBrush = SolidColor(c.fill),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 6.dp)
                    .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                    .onFocusChanged { focused = it.isFocused; onFocusChange(it.isFocused) },
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn under the inner text field in the same Box, and
                        // only while the value is empty.
                        if (value.isEmpty()) Text(placeholder, color = c.subtle, fontSize = 14.5.sp, style = type.body)
                        inner()
                    }
                },
            )
            if (showPasswordToggle) {
                Box(
                    Modifier.size(32.dp).clip(RoundedCornerShape(16.dp)).clickable(role = Role.Button) { visible = !visible },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon and its content description swap together, so they always describe
                    // what a tap will do next.
                    KcIcon(if (visible) KcIcons.eyeOff else KcIcons.eye, c.muted, size = 16.dp, contentDescription = if (visible) "隐藏密码" else "显示密码")
                }
            }
        }
        if (helper != null) {
            Text(helper, color = c.subtle, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp), style = lineStyle(18f))
        }
    }
}

/**
 * The background is the panel color tinted 8% toward color. The border is the same color at 24%
 * alpha.
 */
@Composable
fun AuthAlert(text: String, color: Color, modifier: Modifier = Modifier) {
    val c = KcTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(lerp(c.panel, color, 0.08f))
            .drawBehind {
                // Uses the same half-stroke inset as the field, with the radius 12dp minus half
                // the stroke, so the border lines up with the 12dp clip.
                val sw = 1.dp.toPx()
                drawRoundRect(
                    color.copy(alpha = 0.24f),
                    topLeft = Offset(sw / 2, sw / 2),
                    size = Size(size.width - sw, size.height - sw),
                    cornerRadius = CornerRadius(12.dp.toPx() - sw / 2),
                    style = Stroke(sw),
                )
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The Row aligns to the top, so the 15dp icon is pushed down 2dp to sit beside the first
        // 19.5sp text line.
        KcIcon(KcIcons.alertCircle, color, modifier = Modifier.padding(top = 2.dp), size = 15.dp)
        Text(text, color = color, fontSize = 13.sp, style = lineStyle(19.5f))
    }
}

// 主按钮外形：四角为半径 r 的圆弧；顶边 x=16..52 处内凹、底边 x=12..48 处外凸。
// 坐标单位为 dp，绘制时按 density 缩放。
private fun buttonPath(w: Float, h: Float, r: Float = 8f): Path = Path().apply {
    // Traced clockwise in dp. The top notch drops 1.5 + 3 + 1.5 = 6 below the top over x 16→28,
    // runs flat to 40, and climbs back by 52. The corners need w of at least 52 + r = 60 to stay
    // clear of the notch.
    moveTo(0f, r)
    // Each arcTo takes a 2r square and a 90° sweep. 180° to 270° is the top-left corner, going
    // from the left edge to the top edge.
    arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, false)
    lineTo(16f, 0f)
    relativeCubicTo(2f, 0f, 3f, 0.75f, 4f, 1.5f)
    relativeLineTo(4f, 3f)
    relativeCubicTo(1f, 0.75f, 2f, 1.5f, 4f, 1.5f)
    relativeLineTo(12f, 0f)
    relativeCubicTo(2f, 0f, 3f, -0.75f, 4f, -1.5f)
    relativeLineTo(4f, -3f)
    relativeCubicTo(1f, -0.75f, 2f, -1.5f, 4f, -1.5f)
    lineTo(w - r, 0f)
    arcTo(Rect(w - 2 * r, 0f, w, 2 * r), 270f, 90f, false)
    lineTo(w, h - r)
    arcTo(Rect(w - 2 * r, h - 2 * r, w, h), 0f, 90f, false)
    // The bottom edge runs right to left. Its positive relative y offsets push a matching 6-deep
    // bump below h across x 48→12, outside the layout bounds.
    lineTo(48f, h)
    relativeCubicTo(-2f, 0f, -3f, 0.75f, -4f, 1.5f)
    relativeLineTo(-4f, 3f)
    relativeCubicTo(-1f, 0.75f, -2f, 1.5f, -4f, 1.5f)
    relativeLineTo(-12f, 0f)
    relativeCubicTo(-2f, 0f, -3f, -0.75f, -4f, -1.5f)
    relativeLineTo(-4f, -3f)
    relativeCubicTo(-1f, -0.75f, -2f, -1.5f, -4f, -1.5f)
    lineTo(r, h)
    arcTo(Rect(0f, h - 2 * r, 2 * r, h), 90f, 90f, false)
    close()
}

/**
 * primary only decides whether the arrow shows; the background color does not depend on it. Taps
 * are ignored while loading or disabled.
 */
@Composable
fun BlockButton(
    label: String,
    loading: Boolean,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    reduceMotion: Boolean = false,
) {
    val c = KcTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Loading wins over pressed. For example, a loading button that is also pressed uses the 82%
    // panel-to-fill mix, not the 16% darkening toward black.
    val bg by animateColorAsState(
        targetValue = when {
            loading -> lerp(c.panel, c.fill, 0.82f)
            pressed -> lerp(Color.Black, c.fill, 0.84f)
            else -> c.fill
        },
        animationSpec = if (reduceMotion) snap() else tween(300, 0, AuthEase),
        label = "btn",
    )
    Box(
        modifier
            .fillMaxWidth()
            .height(44.dp)
            .drawWithCache {
                val d = density
                // The size is converted to dp so the notch constants stay a fixed physical size.
                // For example, 880px wide at density 2.75 gives a 320dp path, which is scaled back
                // by 2.75. drawWithCache rebuilds the path only on a size change, and bg is read
                // at draw time.
                val path = buttonPath(size.width / d, size.height / d)
                // 路径按 dp 计算，绘制时放大 density 倍
                onDrawBehind { withTransform({ scale(d, d, Offset.Zero) }) { drawPath(path, bg) } }
            }
            .clickable(interactionSource = interaction, indication = null, enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // 文案淡切；加载中以及加载刚结束的那次切换（shownBusy 在效果里才跟上）直接切换
        var shownBusy by remember { mutableStateOf(loading) }
        // The effect updates shownBusy one frame late. On the composition where loading turns
        // false, shownBusy is still true, so animate is false and that change swaps instantly. The
        // same happens when loading turns true, because animate then requires !loading.
        SideEffectBusy(loading) { shownBusy = it }
        // A change to any of the label, the primary arrow or loading swaps the content.
        SwapContent(target = Triple(label, primary, loading), animate = !reduceMotion && !loading && !shownBusy) { (txt, arrow, busy) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The spinner leads the label while busy, and the arrow is suppressed at the same
                // time.
                if (busy) Spinner(c.onFill)
                Text(txt, color = c.onFill, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.145.sp)
                if (arrow && !busy) KcIcon(AuthIcons.arrow, c.onFill, size = 16.dp, modifier = Modifier.offsetX(-2.dp))
            }
        }
    }
}

// 在效果中把 busy 的变化回报给调用方（比组合晚一帧）
@Composable
private fun SideEffectBusy(busy: Boolean, onChange: (Boolean) -> Unit) {
    // LaunchedEffect runs only after the composition is applied, which is what produces the
    // one-frame lag the caller relies on.
    LaunchedEffect(busy) { onChange(busy) }
}

/**
 * The child is measured with unchanged constraints and the layout reports its own size. Only
 * placement shifts: -2dp at density 3 places it 6px left without affecting Row spacing.
 */
private fun Modifier.offsetX(dx: Dp) = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    layout(p.width, p.height) { p.place(dx.roundToPx(), 0) }
}

@Composable
private fun Spinner(color: Color) {
    // One full turn every 800ms, linear and restarting, so the rotation speed stays constant
    // across the seam.
    val t = rememberInfiniteTransition(label = "spin")
    val deg by t.animateFloat(
        0f, 360f,
        animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Restart),
        label = "deg",
    )
    KcIcon(AuthIcons.loader, color, modifier = Modifier.rotate(deg), size = 17.dp)
}

// 内容淡切：退出 130ms easeIn 淡出，入场自下方 5dp 上移并在 260ms 内淡入；animate 为 false 时瞬切。
@Composable
fun <T> SwapContent(
    target: T,
    animate: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // shown is the value actually being rendered. During a fade-out it still holds the old target
    // and changes only once the content is invisible.
    var shown by remember { mutableStateOf(target) }
    val a = remember { Animatable(1f) }
    val dy = remember { Animatable(0f) }

    // A new target cancels the running sequence wherever it is, leaving a and dy part-way through.
    LaunchedEffect(target) {
        // Handles a target that changes and returns, such as A→B→A, during the fade-out. A is
        // still shown, so the interrupted state is just eased back to full opacity and zero offset
        // over 200ms.
        if (target == shown) { // 未变化：只补完被打断的淡入
            if (a.value < 1f) { launch { dy.animateTo(0f, tween(200, 0, CssEase)) }; a.animateTo(1f, tween(200, 0, CssEase)) }
            return@LaunchedEffect
        }
        if (!animate) { shown = target; a.snapTo(1f); dy.snapTo(0f); return@LaunchedEffect } // 不做动效：瞬切
        val easeIn = CubicBezierEasing(0.4f, 0f, 1f, 1f)
        // The exit moves up 5dp and fades to zero over the same 130ms. The offset runs in a child
        // coroutine so both finish together.
        launch { dy.animateTo(-5f, tween(130, 0, easeIn)) }
        a.animateTo(0f, tween(130, 0, easeIn))
        // The content swaps while alpha is 0, then restarts 5dp below before rising and fading in
        // over 260ms.
        shown = target
        dy.snapTo(5f)
        launch { dy.animateTo(0f, tween(260, 0, AuthEase)) }
        a.animateTo(1f, tween(260, 0, AuthEase))
    }
    // dy is in dp and is converted to pixels here. Reading a and dy inside the graphicsLayer block
    // means animation frames update the layer without recomposing the content.
    Box(modifier.graphicsLayer { alpha = a.value; translationY = dy.value * density }) { content(shown) }
}

// CSS ease 曲线 cubic-bezier(0.25,0.1,0.25,1)。
internal val CssEase = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

// 折叠容器：按内容真实高度乘展开比例截断显示（子项照常测量）并淡入淡出。
// delayMs 为动画延迟；完全收起后不再组合内容。
@Composable
fun Collapsible(open: Boolean, delayMs: Int, reduceMotion: Boolean, content: @Composable () -> Unit) {
    // Both start at the value open has on first composition, so content that is already open
    // appears without animating.
    val f = remember { Animatable(if (open) 1f else 0f) }
    val alpha = remember { Animatable(if (open) 1f else 0f) }

    LaunchedEffect(open) {
        val to = if (open) 1f else 0f
        // reduceMotion is not an effect key; its current value is read only when open changes.
        // When opening, alpha waits 60ms longer and runs 300ms so the height leads the fade. When
        // closing, both use 220ms with the same delay.
        if (!reduceMotion) {
            launch { f.animateTo(to, tween(220, delayMs, CssEase)) }
            if (open) alpha.animateTo(to, tween(300, delayMs + 60, CssEase))
            else alpha.animateTo(to, tween(220, delayMs, CssEase))
        } else { f.snapTo(to); alpha.snapTo(to) }
    }

    // Animatable.value is snapshot state, so this recalculates as the fraction moves. Readers are
    // notified only when it flips between zero and non-zero.
    val hidden by remember { derivedStateOf { f.value == 0f } }
    // While closing, the content stays composed until the fraction reaches 0. When opening, it is
    // composed at once, even at fraction 0.
    if (open || !hidden) {
        Box(
            Modifier
                .fillMaxWidth()
                .layout { measurable, constraints ->
                    val p = measurable.measure(constraints.copy(minHeight = 0))
                    // For example, 120px of content at a fraction of 0.5 reports a height of 60px.
                    // The rest of the child extends below and is cut off by the clip.
                    val h = (p.height * f.value).roundToInt()
                    layout(p.width, h) { p.place(0, 0) }
                }
                .graphicsLayer { this.alpha = alpha.value }
                // 裁切区上、左、右外扩 3dp，底边仅在完全展开时外扩，子项的阴影与描边不被切掉
                .drawWithContent {
                    val m = 3.dp.toPx()
                    // The bottom margin is added only when fully open. Before that, the clip stops
                    // at the reported height so the collapsed part stays hidden.
                    val bottom = if (f.value >= 1f) size.height + m else size.height
                    val ctx = drawContext
                    // save and restore keep this clip from affecting later drawing. The finally
                    // block restores the canvas even if drawContent throws.
                    ctx.canvas.save(); ctx.transform.clipRect(-m, -m, size.width + m, bottom); try { drawContent() } finally { ctx.canvas.restore() }
                },
        ) { content() }
    }
}
