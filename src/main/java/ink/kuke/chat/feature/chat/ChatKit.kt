/*
 * Provides JSON field readers that return null instead of throwing, a short toast helper, and a
 * set of Compose building blocks: a bottom sheet, a confirm dialog, a text field, sheet rows, a
 * switch, a chip, a form column, a status text and a horizontal gap. The plain-function JSON
 * readers check for a null object and then forward to the extension forms, and `Context.toast`
 * forwards to `toast(context, text)`. `KcSheet` and `KcConfirm` cover the screen with a scrim;
 * tapping it or pressing back calls `onDismiss`. An empty click handler on each panel keeps taps
 * on the panel from reaching the scrim. Neither overlay hides itself: the caller must stop
 * composing it.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.components.easeSmooth
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

// JSON 取值简写：键不存在或类型不符时返回 null。
fun JsonElement.asObj(): JsonObject? = this as? JsonObject
fun JsonElement.asArr(): JsonArray? = this as? JsonArray
/**
 * A JSON `null` value, a missing key and a non-primitive value all give null; a number primitive
 * gives its text, so `42` reads as "42".
 */
fun JsonObject.s(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * `longOrNull` parses the primitive's text whether it was quoted or not, so both `12` and `"12"`
 * give 12, while `1.5` gives null.
 */
fun JsonObject.l(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
/**
 * A number outside the `Int` range, such as 3000000000, gives null rather than a wrapped value.
 */
fun JsonObject.i(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.b(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
/**
 * Returns null when the key holds an array, a primitive or JSON `null`; `a` below does the same
 * for arrays.
 */
fun JsonObject.o(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.a(key: String): JsonArray? = this[key] as? JsonArray
fun JsonObject.d(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

// 同样的取值也写成普通函数的样子：asObj(x)、s(o, "key")。
@JvmName("asObjOf")
fun asObj(element: JsonElement?): JsonObject? = element as? JsonObject
@JvmName("asArrOf")
fun asArr(element: JsonElement?): JsonArray? = element as? JsonArray
/**
 * A null `obj` short-circuits to null, so a chain such as `s(o(root, "user"), "name")` yields null
 * at the first missing level.
 */
@JvmName("sOf")
fun s(obj: JsonObject?, key: String): String? = obj?.s(key)
@JvmName("lOf")
fun l(obj: JsonObject?, key: String): Long? = obj?.l(key)
@JvmName("iOf")
fun i(obj: JsonObject?, key: String): Int? = obj?.i(key)
@JvmName("bOf")
fun b(obj: JsonObject?, key: String): Boolean? = obj?.b(key)
@JvmName("oOf")
fun o(obj: JsonObject?, key: String): JsonObject? = obj?.o(key)
@JvmName("aOf")
fun a(obj: JsonObject?, key: String): JsonArray? = obj?.a(key)

/**
 * Shows a short-duration toast at once; `Toast.makeText` needs to be called on a thread with a
 * `Looper`, normally the main thread.
 */
fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/**
 * On the JVM, `Context.toast(String)` compiles to `toast(Context, String)`, the same signature as
 * the function above, so it needs its own JVM name.
 */
@JvmName("toastIn")
fun Context.toast(text: String) = toast(this, text)

// 底层组件集合：底部抽屉、确认、按钮、输入和开关。
@Composable
fun KcSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    maxHeight: Dp = 560.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = KcTheme.colors
    // Runs from 0 to 1 over 240 ms, once, when the sheet first enters composition. It drives both
    // the scrim's alpha and the panel's slide-up, so at 0.5 the scrim is half opaque and the panel
    // sits 110 dp below its resting place.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(240, easing = easeSmooth)) }
    BackHandler(onBack = onDismiss)
    // Downward drag distance in pixels, added to the entry offset so the panel follows the finger.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Converted to pixels for the current density; at a density of 3 this is 288 px.
    val threshold = with(LocalDensity.current) { 96.dp.toPx() }
    // Clamped at zero so the panel cannot be pulled above its resting place: an offset of 10 with
    // a delta of -30 becomes 0, not -20.
    val dragState = rememberDraggableState { delta -> dragOffset.floatValue = (dragOffset.floatValue + delta).coerceAtLeast(0f) }
    Box(
        modifier = Modifier.fillMaxSize()
            .graphicsLayer { alpha = progress.value }
            .background(colors.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty `clickable` consumes taps on the panel so they do not fall through to the
        // scrim's `onDismiss`. `heightIn` comes last, so the height cap applies to the content
        // area inside the IME and navigation-bar padding.
        Column(
            modifier = Modifier.fillMaxWidth()
                .graphicsLayer { translationY = (1f - progress.value) * 220.dp.toPx() + dragOffset.floatValue }
                .imePadding()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(colors.panel)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocity ->
                        // 拖得够远或甩得够快就关闭，随后把偏移动画回 0
                        if (dragOffset.floatValue > threshold || velocity > 1800f) onDismiss()
                        val from = dragOffset.floatValue
                        animate(from, 0f, animationSpec = tween(180, easing = easeSmooth)) { value, _ -> dragOffset.floatValue = value }
                    },
                )
                .navigationBarsPadding()
                .heightIn(max = maxHeight),
        ) {
            // Decorative drag handle at the top of the panel; dragging works anywhere on the
            // panel, not only here.
            Box(modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp).size(36.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(colors.borderStrong))
            // With no title, an 8 dp spacer keeps the content from touching the drag handle.
            if (title != null) Text(title, color = colors.text, style = KcTheme.type.title, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), textAlign = TextAlign.Center)
            else Box(Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * The cancel button, the scrim and back all call `onDismiss`. `onConfirm` does not dismiss, so the
 * caller must also hide the dialog after confirming.
 */
@Composable
fun KcConfirm(title: String, text: String, confirmLabel: String, danger: Boolean = false, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val colors = KcTheme.colors
    BackHandler(onBack = onDismiss)
    Box(
        modifier = Modifier.fillMaxSize().background(colors.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The empty `clickable` stops taps on the card from dismissing through the scrim.
        Column(
            modifier = Modifier.padding(horizontal = 32.dp).widthIn(max = 320.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(colors.panel)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(20.dp),
        ) {
            Text(title, color = colors.text, style = KcTheme.type.title)
            Text(text, color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 8.dp))
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                KcButton(text = "取消", onClick = onDismiss, modifier = Modifier.weight(1f), filled = false)
                KcButton(text = confirmLabel, onClick = onConfirm, modifier = Modifier.weight(1f), danger = danger)
            }
        }
    }
}

/**
 * `height` is only a minimum, so a multi-line field grows with its text.
 */
@Composable
fun KcTextField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    height: Dp = 44.dp,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val colors = KcTheme.colors
    Box(
        modifier = modifier.heightIn(min = height).clip(RoundedCornerShape(12.dp)).background(colors.panelMuted).padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn beneath the input in the same `Box` and only while `value` is
        // empty, so it vanishes as soon as the first character is typed.
        if (value.isEmpty()) Text(placeholder, color = colors.subtle, style = KcTheme.type.body)
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = KcTheme.type.body.copy(color = colors.text),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = singleLine,
            cursorBrush = SolidColor(colors.fill),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun SheetRow(label: String, onClick: () -> Unit, icon: ImageVector? = null, trailing: String? = null, checked: Boolean = false, danger: Boolean = false) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) KcIcon(icon, if (danger) colors.danger else colors.text, Modifier.padding(end = 14.dp), 22.dp)
        Text(label, color = if (danger) colors.danger else colors.text, style = KcTheme.type.rowTitle, modifier = Modifier.weight(1f))
        if (trailing != null) Text(trailing, color = colors.muted, style = KcTheme.type.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
        if (checked) KcIcon(KcIcons.check, colors.accent, Modifier.padding(start = 8.dp), 20.dp)
    }
}

@Composable
fun KcSwitch(checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean = true) {
    val colors = KcTheme.colors
    // The spring's damping ratio of 0.7 lets the thumb overshoot slightly before settling.
    val progress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 700f),
        label = "switch",
    )
    // The track is 40 dp wide and the thumb is 18 dp with 3 dp padding on each side. Full travel
    // is 40 − 18 − 2 × 3 = 16 dp, which matches the translation below. When disabled, the track is
    // drawn at half alpha and taps are ignored.
    Box(
        modifier = Modifier.size(width = 40.dp, height = 24.dp)
            .clip(CircleShape)
            .background((if (checked) colors.fill else colors.text.copy(alpha = 0.2f)).copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(enabled = enabled) { onChange(!checked) },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .padding(3.dp)
                .graphicsLayer { translationX = progress * 16.dp.toPx() }
                .size(18.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    // The selected state is shown purely through colors: `fill` and `onFill` when selected,
    // `panelMuted` and `muted` otherwise.
    Text(
        text,
        color = if (selected) colors.onFill else colors.muted,
        style = KcTheme.type.secondary,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (selected) colors.fill else colors.panelMuted).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

// 表单内容：可滚动、带内边距的竖向排列。
@Composable
fun SheetForm(content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    // The padding is applied after `verticalScroll`, so it belongs to the scrolled content and
    // scrolls with it instead of staying fixed at the edges.
    Column(
        content = content,
        modifier = Modifier.verticalScroll(scroll).padding(horizontal = 20.dp).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    )
}

@Composable
fun StateText(text: String, modifier: Modifier = Modifier, danger: Boolean = false, onRetry: (() -> Unit)? = null) {
    val colors = KcTheme.colors
    Column(modifier = modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(text, color = if (danger) colors.danger else colors.muted, textAlign = TextAlign.Center, style = KcTheme.type.secondary)
        // The retry link appears only when `onRetry` is given, so a plain message and an error
        // without recovery use the same layout.
        if (onRetry != null) Text("重试", color = colors.accent, style = KcTheme.type.secondary, modifier = Modifier.clickable(onClick = onRetry).padding(8.dp))
    }
}

@Composable
fun HorizontalGap(width: Dp) {
    // An empty box with only a width, used as fixed horizontal spacing inside rows.
    Box(Modifier.width(width))
}
