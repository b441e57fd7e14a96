/*
 * Two bottom sheets for a chat screen: one picks a conversation to forward messages to, and one
 * files a report. ForwardTargetSheet filters the controller's conversation list by a search query
 * and passes the chosen id and an optional note to onPick. ReportSheet starts from built-in
 * defaults and replaces them with values from the options and quota endpoints once they load. From
 * that state it works out on every recomposition whether the report can be submitted, then hands
 * all of the state to ReportSheetFormContent.
 */
package ink.kuke.chat.feature.chat

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * These are the fallback report reasons. Each pair is a label and whether that reason needs a
 * written description. Only the last entry needs one.
 */
private val FallbackReasons = listOf(
    "垃圾广告" to false,
    "辱骂骚扰" to false,
    "色情低俗" to false,
    "违法违规" to false,
    "诈骗或钓鱼" to false,
    "其他" to true,
)

/**
 * 转发目标选择：可按名称搜索会话，可给聊天记录附一句话（最多 100 字），选中会话后回调
 * onPick(会话 id, 附言)。
 */
@Composable
fun ForwardTargetSheet(
    controller: ChatController,
    count: Int,
    onDismiss: () -> Unit,
    onPick: (targetId: Long, note: String) -> Unit,
) {
    val colors = KcTheme.colors
    // The list is collected with lifecycle awareness, so the sheet redraws whenever the
    // conversation list changes while it is shown.
    val items by controller.graph.conversations.items.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // The note is kept as a State object rather than a delegated var so that each row can be given
    // the same state and read the current note when it is tapped.
    val forwardNote = remember { mutableStateOf("") }
    // The query is trimmed before matching, so " abc " finds names containing "abc". A blank query
    // keeps every conversation.
    val filtered = items.filter { conv -> query.isBlank() || conv.name().contains(query.trim(), ignoreCase = true) }
    KcSheet(onDismiss = onDismiss, title = "转发 $count 条消息给", maxHeight = 600.dp) {
        Box(Modifier.padding(horizontal = 20.dp)) {
            KcTextField(
                value = query,
                onChange = { query = it },
                placeholder = "搜索会话",
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
            // The note is capped at 100 characters. An edit that would go past the cap is dropped
            // as a whole, so pasting 120 characters leaves the old note unchanged.
            KcTextField(
                value = forwardNote.value,
                onChange = { value -> if (value.length <= 100) forwardNote.value = value },
                placeholder = "给聊天记录加一句话（可选）",
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The empty message appears both when there are no conversations and when the search
        // matches none.
        if (filtered.isEmpty()) {
            StateText("没有可转发的会话")
        } else {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // Rows are keyed by conversation id, so each row keeps its item identity when the
                // filter changes.
                items(filtered.size, key = { idx -> filtered[idx].id }) { idx ->
                    ForwardTargetItem(filtered, onPick, forwardNote, colors)(this, idx)
                }
            }
        }
    }
}

/**
 * 举报弹窗：打开时依次取 `/reports/options`（理由、描述最少字数、证据消息与附图上限）和
 * `/reports/quota`（今日剩余次数），取不到理由时使用内置的理由清单；不满足提交条件时显示阻塞原因。
 */
@Composable
fun ReportSheet(
    controller: ChatController,
    target: ReportTarget,
    onDismiss: () -> Unit,
) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These defaults are what the form uses until the options request returns, and for good if it
    // fails.
    val reasons = remember { mutableStateOf(FallbackReasons) }
    val minLength = remember { mutableStateOf(10) }
    val evidenceMax = remember { mutableStateOf(10) }
    val attachmentMax = remember { mutableStateOf(6) }
    // Null means the remaining quota is unknown, and then quota never blocks submission.
    val quotaRemaining = remember { mutableStateOf<Int?>(null) }
    // The first reason is preselected, so a reason is always chosen.
    val reason = remember { mutableStateOf(FallbackReasons.first().first) }
    val description = remember { mutableStateOf("") }
    val selectedEvidenceIds = remember { mutableStateListOf<Long>() }
    val selectedAttachmentKeys = remember { mutableStateListOf<String>() }
    val uploading = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The effect runs once, when the sheet is first composed. A failure in either request is
    // caught, and the defaults stay in place.
    LaunchedEffect(Unit) {
        val opts = runCatching { asObj(controller.graph.api.get("/reports/options")) }.getOrNull()
        if (opts != null) {
            val rawReasons = a(opts, "reasons")
            // Entries that have no reason label are skipped. A missing details_required counts as
            // false.
            val mapped = rawReasons?.mapNotNull { el ->
                val o = asObj(el) ?: return@mapNotNull null
                val label = s(o, "reason") ?: return@mapNotNull null
                label to (b(o, "details_required") == true)
            }.orEmpty()
            // The fallback list is replaced only if at least one reason came back. The selection
            // then moves to the first server reason, so it cannot point at a label that no longer
            // exists.
            if (mapped.isNotEmpty()) {
                reasons.value = mapped
                reason.value = mapped.first().first
            }
            i(opts, "details_min_length")?.let { minLength.value = it }
            i(opts, "max_evidence_messages")?.let { evidenceMax.value = it }
            i(opts, "max_attachments")?.let { attachmentMax.value = it }
        }
        val quota = runCatching { asObj(controller.graph.api.get("/reports/quota")) }
        if (quota.isSuccess) {
            // If the request succeeds but has no remaining_today value, the quota is reset to
            // null, which means unknown.
            quotaRemaining.value = quota.getOrNull()?.let { i(it, "remaining_today") }
        }
    }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // This is set before the coroutine starts, so the picker button and submit button are
        // disabled right away. uploadReportAttachment receives the same state.
        uploading.value = true
        scope.launch {
            uploadReportAttachment(controller, context, uri, selectedAttachmentKeys, error, uploading)
        }
    }

    val cleanDescription = description.value.trim()
    // If the selected label is not in the current list, reasonSpec is null and no description is
    // required.
    val reasonSpec = reasons.value.firstOrNull { it.first == reason.value }
    val detailsRequired = reasonSpec?.second == true
    // Only reports on a user or a conversation must include some evidence.
    val mustProvideEvidence = target.type == "user" || target.type == "conversation"
    // 不满足提交条件时的提示，为空表示可以提交
    val blockingMessage = when {
        // The checks are tried in order, and the first one that matches gives the message. With a
        // quota of 0, the quota message is shown even if every other condition is met.
        quotaRemaining.value != null && quotaRemaining.value!! <= 0 ->
            "今天的举报次数已经用完，明天再来吧。"
        // Length is measured after trimming. With a minimum of 10, "  too short  " has length 9
        // and is blocked.
        detailsRequired && cleanDescription.length < minLength.value ->
            "选择「${reason.value}」时请写明具体情况，至少 ${minLength.value} 个字。"
        // Any one of these is enough: a ticked evidence message, an uploaded attachment, or a
        // description that reaches the minimum length. The message asks for ticked messages only
        // if the target has evidence to choose from.
        mustProvideEvidence && selectedEvidenceIds.isEmpty() &&
            selectedAttachmentKeys.isEmpty() && cleanDescription.length < minLength.value ->
            "请${if (target.evidence.isNotEmpty()) "勾选证据消息、" else ""}上传截图，或写至少 ${minLength.value} 个字的说明。"
        else -> ""
    }

    KcSheet(onDismiss = onDismiss, title = "举报", maxHeight = 680.dp) {
        SheetForm {
            // The form gets the state holders themselves rather than their values, so its edits
            // update this sheet's validation on the next recomposition.
            ReportSheetFormContent(
                target, colors, blockingMessage, scope, controller, cleanDescription, context, onDismiss,
                reasons, reason, description, evidenceMax, selectedEvidenceIds, selectedAttachmentKeys,
                pickLauncher, uploading, attachmentMax, error, submitting,
            )
        }
    }
}
