package ink.kuke.chat.feature.jury

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.ChoiceDialog
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ===================== 观点区 ===================== */
@Composable
private fun OpinionsSection(ctx: JuryCtx, caseId: Long, refreshKey: Int, onChanged: () -> Unit) {
    val c = KcTheme.colors; val t = KcTheme.type
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Keyed by caseId, so switching cases drops the previous list and shows the loading state
    // again.
    val items = remember(caseId) { mutableStateOf(emptyList<Opinion>()) }
    val loading = remember(caseId) { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val draft = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<Opinion?>(null) }
    val reportTarget = remember { mutableStateOf<Opinion?>(null) }
    val refresh = remember { mutableIntStateOf(0) }   // 递增后重新加载观点
    val sending = remember { mutableStateOf(false) }

    // Reruns when the case, the local counter or the caller's refreshKey changes; a new run
    // cancels one still in flight.
    LaunchedEffect(caseId, refresh.intValue, refreshKey) {
        runCatching { ctx.api.opinions(caseId) }
            .onSuccess { items.value = it; loadError.value = null }
            .onFailure { loadError.value = it.userMessage() }
        // Cleared after success or failure alike, and never set back to true, so only the first
        // load per case shows the loading text; later reloads keep the old list on screen.
        loading.value = false
    }

    Text("观点区", style = t.group, color = c.muted)

    // Order matters: an error message replaces the list even when items were loaded earlier.
    when {
        loading.value -> Text("正在加载观点…", style = t.secondary, color = c.muted)
        loadError.value != null -> Text(loadError.value!!, style = t.secondary, color = c.muted)
        items.value.isEmpty() -> Text("还没有观点。投过票的委员可以在这里匿名讨论。", style = t.secondary, color = c.subtle)
        else -> items.value.forEach { op ->
            OpinionRow(op,
                onReply = { replyTo.value = it },
                onVote = { o -> voteOpinion(scope, ctx, o, refresh, loadError) },
                onDelete = { o -> deleteOpinion(scope, ctx, onChanged, refresh, o, loadError) },
                onReport = { reportTarget.value = it })
            // 回复缩进显示
            op.replies.forEach { r ->
                Box(Modifier.padding(start = 24.dp)) {
                    // Replying to a reply addresses its top-level opinion, so threads stay one
                    // level deep.
                    OpinionRow(r,
                        onReply = { replyTo.value = op },
                        onVote = { o -> voteOpinion(scope, ctx, o, refresh, null) },
                        onDelete = { o -> deleteOpinion(scope, ctx, onChanged, refresh, o, null) },
                        onReport = { reportTarget.value = it })
                }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        replyTo.value?.let { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("回复 ${r.alias}", style = t.caption, color = c.accent, modifier = Modifier.weight(1f))
                Text("取消", style = t.caption, color = c.muted, modifier = Modifier.clickable { replyTo.value = null })
            }
        }
        // Truncates instead of rejecting, e.g. pasting 600 characters with maxLength 500 keeps the
        // first 500.
        PlainField(draft.value, { draft.value = it.take(ctx.config.opinions.maxLength) },
            "说说你的看法（匿名，最多 ${ctx.config.opinions.maxLength} 字）", singleLine = false, minHeight = 56.dp)
        PrimaryButton(if (sending.value) "发送中…" else "发表", {
            // Set before launching so the button disables at once and a second tap cannot post
            // twice.
            sending.value = true
            scope.launch {
                // A null reply id posts a top-level opinion.
                runCatching { ctx.api.createOpinion(caseId, draft.value.trim(), replyTo.value?.id) }
                    .onSuccess { draft.value = ""; replyTo.value = null; ctx.haptics.success(view); onChanged(); refresh.intValue++; loadError.value = null }
                    .onFailure { loadError.value = it.userMessage() }
                // Reset after success or failure so the button becomes usable again.
                sending.value = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = draft.value.isNotBlank() && !sending.value)
    }
    reportTarget.value?.let { op ->
        val reasons = ctx.config.opinions.reportReasons.ifEmpty {
            listOf("人身攻击", "泄露身份或隐私", "照抄违规原文", "与案件无关", "其他")
        }
        ChoiceDialog(
            "举报这条观点",
            reasons.map { it to it },
            null,
            { reason ->
                scope.launch {
                    // The dialog closes only on success; on failure it stays open with the error
                    // shown above.
                    runCatching { ctx.api.reportOpinion(op.id, reason) }
                        .onSuccess { reportTarget.value = null; refresh.intValue++; loadError.value = null }
                        .onFailure { loadError.value = it.userMessage() }
                }
            },
            { reportTarget.value = null },
        )
    }
}

@Composable
private fun OpinionRow(
    o: Opinion,
    onReply: (Opinion) -> Unit,
    onVote: (Opinion) -> Unit,
    onDelete: (Opinion) -> Unit,
    onReport: (Opinion) -> Unit,
) {
    val c = KcTheme.colors; val t = KcTheme.type
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(o.alias, style = t.caption, color = c.accent)
            Text(o.body, style = t.body, color = c.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(relativeFull(o.createdAt), style = t.micro, color = c.subtle)
                Spacer(Modifier.weight(1f))
                Text("回复", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReply(o) })
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.clickable { if (!o.isMine) onVote(o) }) {
            Text(if (o.opposedByMe) "▼" else "▽", style = t.body,
                color = if (o.opposedByMe) c.accent else if (o.isMine) c.border else c.muted)
            Text("${o.opposeCount}", style = t.caption, color = c.muted)
        }
        if (!o.isMine) {
            Text("举报", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReport(o) })
        }
    }
    HorizontalDivider(color = c.hairline)
}

private fun relativeFull(dt: String): String {
    // Measured against the current wall-clock time.
    return ink.kuke.chat.core.ci.relativeWithDate(dt, System.currentTimeMillis())
}

private fun voteOpinion(scope: CoroutineScope, ctx: JuryCtx, o: Opinion,
                        refresh: MutableIntState, error: MutableState<String?>?) {
    scope.launch {
        // Toggles from the current state, then bumps the counter so counts come back from the
        // server rather than being adjusted locally.
        runCatching { if (o.opposedByMe) ctx.api.unoppose(o.id) else ctx.api.oppose(o.id) }
            .onSuccess { refresh.intValue++; error?.value = null }
            .onFailure { error?.value = it.userMessage() }
    }
}

private fun deleteOpinion(scope: CoroutineScope, ctx: JuryCtx,
                          onChanged: () -> Unit, refresh: MutableIntState, o: Opinion,
                          error: MutableState<String?>?) {
    scope.launch {
        runCatching { ctx.api.deleteOpinion(o.id) }
            .onFailure { error?.value = it.userMessage() }
        // Runs whether the delete succeeded or not, so the caller and the list reload either way.
        onChanged(); refresh.intValue++
    }
}
