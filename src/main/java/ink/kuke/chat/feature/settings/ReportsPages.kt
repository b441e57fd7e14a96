/*
 * Two settings screens: the reports the current user has filed and the penalties recorded against
 * them, plus the shared reason dialog and the penalty wording helpers. Each screen loads through
 * rememberLoader backed by a screenCache slot and renders inside LoadBox. A row opens the dialog
 * by setting a shared state holder. Submitting posts the trimmed reason, and on success swaps the
 * returned item into the loaded data with loader.mutate. On a 409 it reloads the whole list
 * instead. The busy flag locks the dialog while a post is in flight.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 【我发起的举报】【我的处罚】两页。
 */

private const val ReconsiderMin = 10
/**
 * The minimum is compared with the trimmed length, while the maximum caps the raw field text in
 * TextPromptDialog's onValueChange.
 */
private const val ReconsiderMax = 500
private const val AppealMin = 5
private const val AppealMax = 2000

/**
 * Maps a server target-type string to a display label; a type missing from the map gives null on
 * lookup, so callers must cope with that.
 */
internal val TargetLabel =
    mapOf("message" to "消息", "user" to "用户", "conversation" to "会话", "post" to "动态")

/**
 * Maps how a violation was decided (automatic detection, a user report, jury review or an admin)
 * to its label.
 */
internal val SourceLabel =
    mapOf("auto" to "系统识别", "report" to "用户举报", "jury" to "风纪委员评审", "admin" to "管理员认定")

/**
 * Covers more content kinds than TargetLabel, such as post comments, topics, team-up items and
 * profile covers, because violations can concern content that reports here do not.
 */
internal val ViolationTarget =
    mapOf(
        "message" to "消息",
        "post" to "动态",
        "post_comment" to "动态评论",
        "post_topic" to "话题",
        "teamup_profile" to "组队名片",
        "teamup_comment" to "组队留言",
        "profile_cover" to "主页封面",
    )

/**
 * Maps an appeal status string to its label; a status not in the map has no label here.
 */
internal val AppealLabel =
    mapOf("pending" to "申诉处理中", "accepted" to "申诉已通过", "rejected" to "申诉未通过")

/** 申诉 / 请求复议共用：一段理由 + 确认，不足最少字数不让交，并显示字数。 */
@Composable
fun TextPromptDialog(
    title: String,
    hint: String,
    min: Int,
    max: Int,
    confirmText: String,
    note: String? = null,
    locked: Boolean = false,
    error: String? = null,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog lives only while the caller's state is non-null, so the remembered text resets
    // each time it is reopened.
    val colors = KcTheme.colors
    val text = remember { mutableStateOf("") }
    // Whitespace does not count: "   ab  " gives len 2, so padding with spaces cannot reach the
    // minimum.
    val len = text.value.trim().length
    // While locked, outside taps and back presses are ignored, so a submission in flight cannot be
    // abandoned by dismissing.
    AlertDialog(
        onDismissRequest = { if (!locked) onDismiss() },
        containerColor = colors.panel,
        title = { Text(title, color = colors.text, style = KcTheme.type.title) },
        text = {
            Column {
                Text(hint, color = colors.muted, style = KcTheme.type.caption)
                if (note != null) {
                    Text(
                        note,
                        color = colors.subtle,
                        style = KcTheme.type.caption,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // An edit that would pass max is dropped whole rather than cut: pasting 600
                // characters into a 500-limit field leaves the old text unchanged.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { if (it.length <= max) text.value = it },
                    placeholder = { Text("理由") },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    minLines = 4,
                )
                // 字数写在下边，不压输入区。
                Text(
                    "$len/$max",
                    color = if (len >= min) colors.muted else colors.subtle,
                    style = KcTheme.type.caption,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    textAlign = TextAlign.End,
                )
                // Shown only once something has been typed and is still short, e.g. min 10 with
                // len 3; an empty field shows no warning.
                if (len in 1 until min) {
                    Text("至少 $min 字", color = colors.muted, style = KcTheme.type.caption)
                }
                // The error belongs to the caller and stays visible until the caller clears it;
                // the dialog never resets it.
                if (error != null) {
                    Text(
                        error,
                        color = colors.muted,
                        style = KcTheme.type.caption,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(text.value) }, enabled = len >= min && !locked) {
                // Uses the same condition as enabled, so the colour always matches whether the
                // button can be pressed. The text is handed over untrimmed, and callers trim it.
                Text(confirmText, color = if (len >= min && !locked) colors.accent else colors.subtle)
            }
        },
        dismissButton = {
            // 提交在途时不可取消。
            TextButton(onClick = onDismiss, enabled = !locked) {
                Text("取消", color = if (locked) colors.subtle else colors.muted)
            }
        },
    )
}

/**
 * Lists the user's own reports and lets a row open a reconsideration request.
 */
@Composable
fun ReportsPage(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // The "reports.me" key lets a cached list show before the fetch finishes.
    val cache = slot<List<ReportItem>>(graph.screenCache, "reports.me")
    // The response may be a bare array or an object with an "items" array; any other shape decodes
    // as an empty list.
    val loader = rememberLoader(
        Unit,
        slot = cache,
        fetch = {
            val raw = graph.api.get("/reports/me")
            val items = (raw as? JsonArray) ?: ((raw as? JsonObject)?.get("items") as? JsonArray) ?: JsonArray(
                emptyList(),
            )
            kcJson.decodeFromJsonElement(ListSerializer(ReportItem.serializer()), items)
        },
    )
    // The state object itself, not just its value, is passed to the rows so that a row can open
    // the dialog.
    val reconsideringState = remember { mutableStateOf<ReportItem?>(null) }
    var reconsidering by reconsideringState
    var busyReconsider by remember { mutableStateOf(false) }
    // Shared by the rows and the dialog, so an error set during submission can also reach the list
    // content.
    val error = remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(colors.chat)) {
        LoadBox(loader) { reports ->
            if (reports.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(120.dp))
                    KcIcon(KcIcons.flag, tint = colors.subtle, size = 32.dp)
                    Text(
                        "还没有举报记录",
                        color = colors.text,
                        style = type.rowTitle,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Text(
                        "在消息或用户上长按即可举报，处理进度会显示在这里。",
                        color = colors.muted,
                        style = type.caption,
                        modifier = Modifier.padding(start = 32.dp, top = 4.dp, end = 32.dp),
                    )
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize().navigationBarsPadding(),
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val rows = ReportItemContent(reports, colors, type, error, reconsideringState)
                    // Rows are keyed by report id, so ids must be unique within the list.
                    items(reports.size, key = { reports[it].id }) { i -> rows.invoke(this, i) }
                }
            }
        }
        ToastHost(toast)
    }

    reconsidering?.let { report ->
        TextPromptDialog(
            title = "申请复议",
            hint = "说明你认为结论有误的理由：原来的评审漏看了什么、哪一点判断得不对。",
            min = ReconsiderMin,
            max = ReconsiderMax,
            confirmText = "提交",
            note = "一个案件只能复议一次，提交后不能修改",
            locked = busyReconsider,
            error = error.value,
            onSubmit = { text ->
                scope.launch {
                    // 在途期间锁住对话框的确认与关闭。
                    busyReconsider = true
                    // The server receives the trimmed reason, matching the length the dialog
                    // checked.
                    val reason = text.trim()
                    val result =
                        runCatching {
                            graph.api.post(
                                "/reports/me/${report.id}/reconsider",
                                buildJsonObject { put("text", JsonPrimitive(reason)) },
                            )
                        }
                    // Cleared before the result is examined, so the dialog unlocks on both success
                    // and failure.
                    busyReconsider = false
                    val err = result.exceptionOrNull()
                    if (err == null) {
                        // A response that reads as a report replaces the row with the same id.
                        // All other rows are kept as they are.
                        val item = result.getOrNull()?.let {
                            // A success body that does not decode as a report is ignored: the list
                            // stays as loaded, but the dialog still closes and the toast still
                            // shows.
                            runCatching { kcJson.decodeFromJsonElement(ReportItem.serializer(), it) }.getOrNull()
                        }
                        if (item != null) {
                            loader.mutate { old -> old.map { if (it.id == item.id) item else it } }
                        }
                        reconsidering = null
                        error.value = null
                        toast.show("已提交，进展会在这里更新", scope)
                    } else {
                        // An ApiException's own message is preferred. Other failures get the
                        // generic text.
                        val msg = (err as? ApiException)?.message ?: "提交失败，请稍后再试"
                        // 409：案件状态已变，关掉对话框并刷新列表。
                        val stale = (err as? ApiException)?.status == 409
                        // For 409 the fixed stale-state text replaces the server message; for
                        // other failures the dialog stays open with the typed text kept, so the
                        // user can retry.
                        error.value = if (stale) "这个案件已经不在等待状态中" else msg
                        if (stale) {
                            // Wrapped so that an exception from reload cannot escape the
                            // coroutine; the dialog closes either way.
                            runCatching {
                                val items = loader.reload()
                                // 刷新失败时清掉旧列表并显示错误。
                                if (items == null) {
                                    // On a failed refresh the list error shows msg, the server's
                                    // or generic text, not the stale-state wording.
                                    loader.setError(msg)
                                }
                            }
                            reconsidering = null
                        }
                    }
                }
            },
            onDismiss = { reconsidering = null },
        )
    }
}

/**
 * 把处罚代码（如 mute:72、ban:permanent）写成可读文字：整天数写成"3 天"，
 * 其余写成"72 小时"，永久写成"永久"。
 */
internal fun describePenalty(code: String?): String {
    // Plain codes with no duration are handled first and never reach the split.
    if (code.isNullOrBlank() || code == "none") return "无"
    if (code == "warning") return "警告"
    if (code == "notice") return "提醒"
    val parts = code.split(':')
    // An unknown prefix keeps the whole code as its label: "kick:5" becomes "kick:5 5 小时".
    var label = when (parts[0]) {
        "ban" -> "封禁"
        "mute" -> "禁言"
        else -> code
    }
    // With no colon part, only the kind is shown, e.g. "mute" gives "禁言".
    val duration = parts.getOrNull(1) ?: return label
    if (duration == "permanent") return "永久$label"
    // A duration that is not a number, such as "mute:abc", falls back to the bare label.
    val hours = duration.toIntOrNull() ?: return label
    if (hours <= 0) return label
    // "mute:72" gives 72 % 24 == 0, so the result is "禁言 3 天"; "mute:30" gives "禁言 30 小时".
    label += if (hours % 24 == 0) " ${hours / 24} 天" else " $hours 小时"
    return label
}

/**
 * 单条处罚写成一句话：什么处罚、多久。
 */
internal fun penaltyText(v: Violation): String {
    // Permanent takes precedence over an end time; with neither, the span is empty and no comma is
    // added.
    val span =
        when {
            v.penaltyPermanent -> "永久"
            v.penaltyEndsAt != null -> "至 ${chinaTime(v.penaltyEndsAt)}"
            else -> ""
        }
    // Warning and notice ignore the span, and a null or unknown kind reads as content-only
    // handling with no points.
    return when (v.penaltyKind) {
        "notice" -> "提醒"
        "ban" -> "封禁" + if (span.isNotEmpty()) "，$span" else ""
        "mute" -> "禁言" + if (span.isNotEmpty()) "，$span" else ""
        "warning" -> "警告"
        else -> "仅处理内容，不记分"
    }
}

/**
 * Shows the account's standing and its violations, and lets a violation be appealed.
 */
@Composable
fun PenaltiesPage(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val cache = slot<Standing>(graph.screenCache, "moderation.me")
    val loader = rememberLoader(
        Unit,
        slot = cache,
        fetch = { kcJson.decodeFromJsonElement(Standing.serializer(), graph.api.get("/moderation/me")) },
    )
    val appealingState = remember { mutableStateOf<Violation?>(null) }
    var appealing by appealingState
    var busyAppeal by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(colors.chat)) {
        LoadBox(loader) { standing ->
            val mutedActive = parseInstant(standing.mutedUntil)?.isAfter(Instant.now()) == true
            LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 顶部摘要：当前账号状态。
                item("summary") { PenaltiesStandingItem(colors, standing, type, mutedActive) }
                // The summary item is always first, and the empty placeholder is added below it
                // only when there are no violations.
                if (standing.violations.isEmpty()) {
                    item("empty") { PenaltiesEmptyItem(colors, type) }
                }
                val rows = PenaltyItemContent(standing.violations, colors, type, error, appealingState)
                // Keyed by violation id, so ids must be unique within the standing.
                items(standing.violations.size, key = { standing.violations[it].id }) { i -> with(rows) { invoke(i) } }
            }
        }
        ToastHost(toast)
    }

    appealing?.let { v ->
        TextPromptDialog(
            title = "申诉",
            hint = "说明你认为处理有误的理由。每条处罚只能申诉一次，请写清楚。",
            min = AppealMin,
            max = AppealMax,
            confirmText = "提交申诉",
            locked = busyAppeal,
            error = error.value,
            onSubmit = { text ->
                scope.launch {
                    // 同复议：在途期间锁住对话框的确认与关闭。
                    busyAppeal = true
                    // Trimmed to match the length the dialog validated.
                    val reason = text.trim()
                    val result =
                        runCatching {
                            graph.api.post(
                                "/moderation/me/violations/${v.id}/appeal",
                                buildJsonObject { put("text", JsonPrimitive(reason)) },
                            )
                        }
                    // Reset before the branches so both outcomes unlock the dialog.
                    busyAppeal = false
                    val err = result.exceptionOrNull()
                    if (err == null) {
                        val updated = result.getOrNull()?.let {
                            // A body that does not decode as a Violation leaves the loaded
                            // standing untouched, while the success path still closes the dialog.
                            runCatching { kcJson.decodeFromJsonElement(Violation.serializer(), it) }.getOrNull()
                        }
                        if (updated != null) {
                            // Only the matching violation is replaced. copy keeps the points, mute
                            // and ban fields as they were loaded.
                            loader.mutate { s ->
                                s.copy(
                                    violations = s.violations.map { if (it.id == updated.id) updated else it },
                                )
                            }
                        }
                        // Closing here also removes the dialog's remembered text.
                        appealing = null
                        error.value = null
                        toast.show("已提交，审核结果会在这里更新", scope)
                    } else {
                        val msg = (err as? ApiException)?.message ?: "提交失败，请稍后再试"
                        // 409：这条处罚已不能申诉，关掉对话框并刷新列表。
                        val stale = (err as? ApiException)?.status == 409
                        // The 409 wording replaces the server's message; other errors keep the
                        // dialog open with the reason still in the field.
                        error.value = if (stale) "这条处罚已经不能申诉" else msg
                        if (stale) {
                            // Guards the reload so a thrown failure is swallowed and the dialog
                            // still closes below.
                            runCatching {
                                // 刷新失败时清掉旧列表并显示错误。
                                if (loader.reload() == null) {
                                    // The server's or generic message is shown on the page when
                                    // the refresh returns nothing.
                                    loader.setError(msg)
                                }
                            }
                            appealing = null
                        }
                    }
                }
            },
            onDismiss = { appealing = null },
        )
    }
}
