/*
 * Small Compose pieces for a user profile screen: a level badge, tappable action tiles that can
 * bounce on demand, a bottom sheet for reporting a user, stat cells and a thin divider. Default
 * colors and text styles come from KcTheme. ReportUserSheet is the only part with its own state.
 * It loads report options from UserApi, keeps the chosen reason, details text, sending flag and
 * error, and reports success through onDone.
 */
package ink.kuke.chat.feature.user

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.contacts.KcTextField
import ink.kuke.chat.feature.contacts.SmallButton
import ink.kuke.chat.feature.level.LevelIcons
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.launch

@Composable
fun LevelChip(level: Int, modifier: Modifier = Modifier) {
    // Nothing is shown for users without a level.
    if (level <= 0) return
    val c = KcTheme.colors
    // A 99dp corner radius is larger than half the chip's height, so the ends are fully rounded
    // into a pill.
    Row(
        modifier
            .clip(RoundedCornerShape(99.dp))
            .background(c.accentSoft)
            .padding(start = 6.dp, top = 2.dp, end = 7.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LevelIcons(level, Modifier, 14.dp, true)
        Text(
            "Lv.$level",
            Modifier.padding(start = 4.dp),
            color = c.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.W700,
        )
    }
}

/**
 * The icon bounces each time pulse changes to a positive value, for example from 2 to 3. A value
 * of zero or below never animates. A new pulse restarts the LaunchedEffect and cancels any bounce
 * still running.
 */
@Composable
fun ActionTile(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = KcTheme.colors.text,
    enabled: Boolean = true,
    pulse: Int = 0,
    onClick: () -> Unit,
) {
    val c = KcTheme.colors
    val interaction = rememberInteraction()
    val scale = remember { Animatable(1f) }
    LaunchedEffect(pulse) {
        if (pulse > 0) {
            // Resetting to 1 first makes a pulse that arrives mid-bounce start from rest rather
            // than from the current scale.
            scale.snapTo(1f)
            // Damping 0.4 overshoots past 1.35 before settling, and the return spring at 0.5
            // settles a little faster.
            scale.animateTo(1.35f, spring(0.4f, 600f))
            scale.animateTo(1f, spring(0.5f, 500f))
        }
    }
    // pressScale and clickable share one interaction source, and indication is null, so the press
    // scale is the only touch feedback.
    Column(
        modifier = modifier
            .pressScale(interaction)
            .clip(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(c.panelMuted), contentAlignment = Alignment.Center) {
            // Scaling through graphicsLayer leaves layout untouched, so the bounce never moves the
            // 44dp circle or the label.
            KcIcon(icon, if (enabled) color else c.subtle, Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value }, size = 22.dp)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = if (enabled) c.text else c.subtle, maxLines = 1, style = KcTheme.type.caption)
    }
}

/**
 * The user loads options, picks a reason, optionally adds details, then submits. On failure the
 * error text appears and the button becomes usable again for a retry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportUserSheet(
    api: UserApi,
    userId: Long,
    name: String,
    conversationId: Long?,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val c = KcTheme.colors
    val typo = KcTheme.type
    val scope = rememberCoroutineScope()
    var options by remember { mutableStateOf<ReportOptions?>(null) }
    var picked by remember { mutableStateOf<ReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet at full height in one step.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.panel) {
        // Keyed on Unit, so options load once while the sheet stays shown, and the loading text
        // remains until they arrive; started from the sheet's own content, once that is composed.
        LaunchedEffect(Unit) { options = api.reportOptions() }
        // Copying options into a local val lets the null check below smart-cast it.
        val opts = options
        Column(Modifier.navigationBarsPadding().padding(horizontal = 20.dp).padding(bottom = 16.dp)) {
            Text("举报 $name", color = c.text, style = typo.title)
            Spacer(Modifier.height(4.dp))
            Text("选择举报原因。举报会交给风纪委员和管理员核实，不会通知对方。", color = c.muted, style = typo.caption)
            Spacer(Modifier.height(12.dp))
            if (opts == null) {
                Text("正在加载举报选项…", color = c.muted, style = typo.secondary)
            } else {
                opts.reasons.forEach { reason ->
                    val selected = picked?.reason == reason.reason
                    Row(
                        Modifier.fillMaxWidth().clickable { picked = reason }.height(48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(reason.reason, color = c.text, style = typo.body, modifier = Modifier.weight(1f))
                        if (selected) KcIcon(KcIcons.check, c.accent, size = 20.dp)
                    }
                }
                picked?.let { reason ->
                    Spacer(Modifier.height(8.dp))
                    KcTextField(
                        details,
                        { if (it.length <= 300) details = it },
                        if (reason.detailsRequired) "请说明情况（至少 ${opts.detailsMinLength} 字）" else "补充说明（可选）",
                        minHeight = 80.dp
                    )
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = c.danger, style = typo.caption)
                }
                Spacer(Modifier.height(16.dp))
                // Example: with detailsMinLength 10 and a reason that requires details, "  abc  "
                // trims to 3 characters and keeps the button disabled. A reason that does not
                // require details can be sent with empty details.
                val canSubmit = picked != null && (picked?.detailsRequired != true || details.trim().length >= opts.detailsMinLength)
                SmallButton(if (sending) "提交中…" else "提交举报", Modifier.fillMaxWidth(), true, enabled = canSubmit && !sending) {
                    val reason = picked ?: return@SmallButton
                    // Setting sending before launching disables the button, which blocks a second
                    // submit while the request is in flight.
                    sending = true; error = null
                    scope.launch {
                        // Details are sent as typed, without trimming. Any exception from
                        // reportUser becomes the shown error through userMessage.
                        runCatching { api.reportUser(userId, reason.reason, details, conversationId) }
                            .onSuccess { onDone("举报已提交，感谢你维护社区") }
                            .onFailure { error = it.userMessage() }
                        // This runs after both outcomes, so the button text and enabled state
                        // always return to normal.
                        sending = false
                    }
                }
            }
        }
    }
}

@Composable
fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // copy keeps every other property of the theme's number style and only fixes the size at
        // 19sp.
        Text(value, color = KcTheme.colors.text, style = KcTheme.type.number.copy(fontSize = 19.sp))
        Text(label, color = KcTheme.colors.muted, style = KcTheme.type.caption)
    }
}

/** 展示风格：≥1万 用 w，如 12345 → "1.2w"。 */
fun shortCount(value: Int): String = if (value >= 10_000) "${value / 1000 / 10.0}w" else value.toString()

@Composable
fun HairlineDivider(modifier: Modifier = Modifier) {
    // A full-width box 1dp tall, filled with the border color, stands in for a divider line.
    Box(modifier.fillMaxWidth().height(1.dp).background(KcTheme.colors.border))
}
