/*
 * Two Compose bottom sheets for chat polls: one collects a new poll's title, options and settings,
 * and one lists who chose each option of an existing poll. The creation sheet keeps its form state
 * in remembered Compose state and works out validity on every recomposition. The voters sheet
 * refetches from the controller's API whenever the selected option or the retry counter changes,
 * and renders error, loading, empty or list states from the result.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant

/**
 * Pairs each deadline label with a duration; the first entry pairs with null.
 */
internal val deadlines: List<Pair<String, Duration?>> = listOf(
    "不限时" to null,
    "1 小时" to Duration.ofHours(1),
    "24 小时" to Duration.ofHours(24),
    "3 天" to Duration.ofDays(3),
    "7 天" to Duration.ofDays(7),
)

/** 发起投票。 */
@Composable
fun PollCreateSheet(controller: ChatController, onDismiss: () -> Unit) {
    val c = KcTheme.colors
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    // The form starts with two blank option slots.
    val options = remember { mutableStateListOf("", "") }
    val multiple = remember { mutableStateOf(false) }
    val anonymous = remember { mutableStateOf(false) }
    val deadline = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // This is derived on each recomposition rather than remembered, so it always reflects the
    // current option text: entries are trimmed and blanks dropped.
    val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
    val titleOk = title.value.trim().let { it.isNotEmpty() && it.length <= 80 }
    // For the form to be valid, the trimmed title must be 1–80 characters and there must be at
    // least two non-blank options with no duplicates after trimming; e.g. [" A", "A", "B"] trims
    // to [A, A, B], distinct size 2 ≠ 3, so it is invalid.
    val valid = titleOk && filled.size >= 2 && filled.size == filled.distinct().size

    KcSheet(onDismiss, "发起投票", 640.dp) {
        SheetForm {
            // The trailing () invokes the lambda that pollSheetContent returns.
            pollSheetContent(title, options, multiple, anonymous, deadline, error, busy, filled, valid, c, controller, scope, onDismiss)()
        }
    }
}

/** 投票结果（谁投了哪个选项），按选项切换查看。 */
@Composable
fun PollVotersSheet(controller: ChatController, poll: PollData, onDismiss: () -> Unit) {
    val c = KcTheme.colors
    // Starts on the first option that has votes, else the first option, else 0L when the poll has
    // no options; e.g. votes [0, 3, 1] selects the second option.
    val optionId = remember { mutableStateOf(poll.options.firstOrNull { it.votes > 0 }?.id ?: poll.options.firstOrNull()?.id ?: 0L) }
    val voters = remember { mutableStateOf<List<Pair<String, String?>>?>(null) }
    val total = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }

    // Keyed on both values, so choosing another option or bumping reload cancels any running fetch
    // and starts a new one.
    LaunchedEffect(optionId.value, reload.value) {
        // Resetting to null first makes the UI show the loading state, and clears an old error or
        // an old option's list while the request runs.
        voters.value = null; error.value = null
        runCatching {
            asObj(
                controller.graph.api.get(
                    "/conversations/${controller.conversationId}/polls/${poll.id}/options/${optionId.value}/voters?limit=100&offset=0",
                ),
            )
        }.onSuccess { obj ->
            total.value = obj?.i("total") ?: 0
            // A missing or non-object response yields total 0 and an empty list. Items that are
            // not objects are skipped. The name falls back from a non-blank nickname to username
            // to a fixed default, and is paired with the avatar URL.
            voters.value = obj?.a("items")?.mapNotNull { e ->
                val u = asObj(e) ?: return@mapNotNull null
                (u.s("nickname")?.takeIf { it.isNotBlank() } ?: u.s("username") ?: "用户") to u.s("avatar_url")
            } ?: emptyList()
        }.onFailure { error.value = userMessage(it) }
    }

    KcSheet(onDismiss, poll.title, 560.dp) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip shows the option text with its vote count, and tapping it changes
            // optionId, which retriggers the fetch.
            poll.options.forEach { o ->
                Chip("${o.text} · ${o.votes}", optionId.value == o.id, { optionId.value = o.id })
            }
        }
        Box(Modifier.heightIn(min = 160.dp, max = 420.dp).padding(top = 8.dp), Alignment.TopStart) {
            val list = voters.value
            // The order matters: an error wins over everything, null means still loading, and only
            // a non-null list can be empty or shown.
            when {
                // Retry increments reload so the effect reruns even though optionId is unchanged.
                error.value != null -> StateText(error.value!!, Modifier, true, { reload.value++ })
                list == null -> StateText("加载中…")
                list.isEmpty() -> StateText("还没有人选这一项")
                else -> LazyColumn(Modifier.fillMaxWidth()) {
                    items(list) { u ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                Avatar(u.second, u.first, size = 32.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(u.first, color = c.text)
                            }
                        }
                        HorizontalDivider(color = c.border)
                    }
                    // The request asks for at most 100 voters from offset 0, so when the server's
                    // total exceeds what arrived (e.g. 250 vs 100) a note gives both counts.
                    if (total.value > list.size) item { Text("仅显示前 ${list.size} 人（共 ${total.value}）", color = c.muted, fontSize = 12.sp, modifier = Modifier.padding(12.dp)) }
                }
            }
        }
    }
}
