/*
 * Provides the shared Compose building blocks for the contacts screens: loading and error
 * placeholders, a small themed button, a text field with optional search action and clear icon,
 * filter pills with counts, a confirmation dialog, group labels, a card container and a toast
 * overlay. Colours and type come from KcTheme at composition. Toasts work as a pair: rememberToast
 * keeps one ToastState across recompositions, callers call show on it, and ToastHost, placed in a
 * Box, watches its key to display the message and clear it after a delay.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ink.kuke.chat.ui.theme.KcColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay

/**
 * The label takes the danger colour when danger is set, otherwise the accent colour.
 */
@Composable
private fun RowScope.ConfirmDialogConfirmText(confirmLabel: String, danger: Boolean, c: KcColors) {
    Text(
        confirmLabel,
        color = if (danger) c.danger else c.accent,
        fontWeight = FontWeight.W600,
    )
}

@Composable
private fun RowScope.ConfirmDialogCancelText(c: KcColors) {
    Text("取消", color = c.muted)
}

/** 加载占位。 */
@Composable
fun LoadingBox(text: String = "正在加载…", modifier: Modifier = Modifier) {
    // Fills whatever space the parent gives and centres the text in it.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = KcTheme.colors.muted, style = KcTheme.type.secondary)
    }
}

/** 出错 + 重试。 */
@Composable
fun ErrorRetry(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Centres the message and button in the available space, with 32 dp padding keeping long
    // messages away from the edges.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = KcTheme.colors.muted, style = KcTheme.type.secondary, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // Primary, so the retry button draws filled rather than outlined.
        SmallButton("重试", primary = true, onClick = onRetry)
    }
}

/** 小按钮。 */
@Composable
fun SmallButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = KcTheme.colors
    // One interaction source feeds both pressScale and clickable, so the scale reacts to the same
    // touches that fire onClick; clickable gets a null indication, so there is no ripple.
    val src = rememberInteraction()
    val shape = RoundedCornerShape(10.dp)
    // Disabled wins over primary: primary with enabled false gets panelMuted and no border,
    // because the border is drawn only when not primary and enabled.
    Box(
        modifier
            .pressScale(src)
            .height(36.dp)
            .clip(shape)
            .background(if (!enabled) c.panelMuted else if (primary) c.fill else c.panel)
            .then(if (!primary && enabled) Modifier.border(1.dp, c.borderStrong, shape) else Modifier)
            .clickable(src, null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = when {
                // Precedence is disabled, then primary, then danger, so danger changes the label
                // only on an enabled, non-primary button.
                !enabled -> c.subtle
                primary -> c.onFill
                danger -> c.danger
                else -> c.text
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.W600,
            maxLines = 1,
        )
    }
}

/** 搜索/输入框。 */
@Composable
fun KcTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = KcIcons.search,
    singleLine: Boolean = true,
    minHeight: Dp = 44.dp,
    onSearch: (() -> Unit)? = null,
) {
    val c = KcTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(c.panelMuted)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon removes both the icon and its spacer, so the text starts at the padding.
        if (icon != null) {
            KcIcon(icon, c.subtle, size = 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        Box(Modifier.weight(1f)) {
            // The placeholder sits beneath the field in the same Box and vanishes as soon as value
            // has one character.
            if (value.isEmpty()) {
                Text(placeholder, color = c.subtle, style = KcTheme.type.body)
            }
            // The keyboard shows a Search action only when onSearch is given; with no onSearch the
            // action callback does nothing.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = singleLine,
                textStyle = KcTheme.type.body.copy(color = c.text),
                cursorBrush = SolidColor(c.accent),
                keyboardOptions = KeyboardOptions(imeAction = if (onSearch != null) ImeAction.Search else ImeAction.Default),
                keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The clear button appears only for single-line fields with text, and clears by sending ""
        // through onValueChange, so the caller's state does the reset.
        if (value.isNotEmpty() && singleLine) {
            Box(
                Modifier.size(24.dp).clip(CircleShape).clickable { onValueChange("") },
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.close, c.subtle, size = 16.dp, contentDescription = "清除") }
        }
    }
}

/** 筛选胶囊，可带计数（超过 99 显示 99+）。 */
@Composable
fun FilterPill(label: String, selected: Boolean, count: Int? = null, onClick: () -> Unit) {
    val c = KcTheme.colors
    val src = rememberInteraction()
    // A 99 dp radius is more than half the 32 dp height, so both ends are fully round.
    val shape = RoundedCornerShape(99.dp)
    Row(
        Modifier
            .pressScale(src)
            .height(32.dp)
            .clip(shape)
            .background(if (selected) c.text else c.text.copy(alpha = 0.06f))
            .clickable(src, null, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (selected) c.panel else c.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.W600,
        )
        // A null, zero or negative count hides the badge; 99 shows "99", 150 shows "99+".
        if (count != null && count > 0) {
            Spacer(Modifier.width(4.dp))
            Text(
                if (count > 99) "99+" else count.toString(),
                color = if (selected) c.panel.copy(alpha = 0.7f) else c.subtle,
                fontSize = 12.sp,
            )
        }
    }
}

/** 确认对话框。 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    danger: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = KcTheme.colors
    // Both an outside tap or back press and the cancel button call onDismiss; onConfirm does not
    // close the dialog, so the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = c.panel,
        title = { Text(title, color = c.text, style = KcTheme.type.title) },
        text = { Text(message, color = c.muted, style = KcTheme.type.body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // danger colours only the confirm label; the container and cancel text keep their
                // usual colours.
                Text(confirmLabel, color = if (danger) c.danger else c.text)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", color = c.muted)
            }
        },
    )
}

/** 记住一个轻提示状态。 */
@Composable
fun rememberToast(): ToastState = remember { ToastState() }

/** 顶部轻提示，显示 2.2 秒后自动清除。 */
@Composable
fun BoxScope.ToastHost(state: ToastState) {
    val c = KcTheme.colors
    val text = state.message
    // Keyed on the show counter, so each show cancels a pending delay and restarts it: shows at 0
    // ms and 1000 ms clear at 3200 ms. clear leaves the counter unchanged and does not restart the
    // effect.
    LaunchedEffect(state.key()) {
        if (state.message != null) {
            delay(2200)
            state.clear()
        }
    }
    AnimatedVisibility(
        visible = text != null,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp),
        enter = fadeIn() + slideInVertically(spring(dampingRatio = 0.7f, stiffness = 500f)) { -it },
        exit = fadeOut() + slideOutVertically { -it / 2 },
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(22.dp))
                .background(c.text.copy(alpha = 0.92f))
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // Long messages wrap to three lines, then end in an ellipsis.
            Text(
                text ?: "",
                color = c.chat,
                fontSize = 13.5.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 分组标签。 */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = KcTheme.colors.muted,
        style = KcTheme.type.group,
    )
}

/** 卡片容器。 */
@Composable
fun CardSurface(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = KcTheme.colors
    // Clipping before background makes the panel colour follow the rounded corners and clips the
    // content too.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(c.panel)) { content() }
}

/** Color 工具：取淡底。 */
fun Color.soft(alpha: Float = 0.14f): Color = copy(alpha = alpha)
