package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

// Report dialog for a post or a comment: reason list, details field, error line
// and the submit and cancel buttons.
@Composable
private fun HallReportDialog(
    ctx: JuryCtx,
    targetType: String,
    targetId: Long,
    quote: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // An empty reason list from config counts as missing, so the dialog always offers the defaults
    // rather than nothing to pick.
    val reasons = ctx.config.hall?.reportReasons?.takeIf { it.isNotEmpty() } ?: DefaultHallReasons
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Only the "其他" reason requires details; any other reason can be sent with the field empty.
    val needsDetails = reason == "其他"
    // The length check trims first, so five spaces do not count as details.
    val canSubmit = reason != null && (!needsDetails || details.trim().length >= 5)

    DialogCard(onDismiss, if (targetType == "post") "举报这个帖子" else "举报这条评论") {
        Column(
            Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                quote,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(colors.panelMuted).padding(10.dp),
                color = colors.muted,
                style = type.secondary,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            for (r in reasons) {
                val selected = reason == r
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { reason = r }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(18.dp).clip(CircleShape)
                            .background(if (selected) colors.accent else colors.panelMuted),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected) Box(Modifier.size(7.dp).clip(CircleShape).background(colors.panel))
                    }
                    Text(r, Modifier.padding(start = 10.dp), color = colors.text, style = type.body)
                }
            }
            PlainField(
                details,
                { details = it.take(500) },
                if (needsDetails) "请说明具体情况（至少 5 个字）" else "补充说明（选填）",
                singleLine = false,
                minHeight = 64.dp,
            )
            Text("举报交给管理员处理，被举报的人不会知道是谁举报的。", color = colors.subtle, style = type.caption)
            // The error line appears only when the last attempt set one.
            error?.let { Text(it, color = colors.danger, style = type.secondary) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SoftButton("取消", onDismiss, Modifier.weight(1f))
                PrimaryButton(
                    if (sending) "提交中…" else "提交举报",
                    {
                        // The button is already disabled without a reason; this returns quietly if
                        // a tap still arrives.
                        val r = reason ?: return@PrimaryButton
                        // Mark sending before the coroutine starts so the button disables at once
                        // and a second tap cannot launch a second report.
                        sending = true
                        scope.launch {
                            // Details are passed as a getter, so the report reads the field's
                            // value when it is invoked, not a copy taken at tap time. Clearing the
                            // sending flag is left to the callback.
                            submitReport(ctx, targetType, targetId, r, { details }, onDone, { error = it }, { sending = it })
                        }
                    },
                    Modifier.weight(1f),
                    enabled = canSubmit && !sending,
                    color = colors.danger,
                )
            }
        }
    }
}
