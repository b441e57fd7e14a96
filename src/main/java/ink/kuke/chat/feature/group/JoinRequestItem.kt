/*
 * Draws one join-request row in a lazy list and sends the owner's accept or reject decision to the
 * server. The row reads the requester's details from the request JSON and shows them. Tapping
 * either action calls joinRequestsSheetDecide, which posts from the given coroutine scope. On
 * success it refreshes conversations, calls onChanged and increments attempt. A group_full error
 * sets fullHint, and any other failure shows a toast.
 */
package ink.kuke.chat.feature.group

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.detailLong
import ink.kuke.chat.feature.groupplus.getApiCode
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * attempt and fullHint belong to the caller; this class only writes to them, through
 * joinRequestsSheetDecide.
 */
class JoinRequestItem(
    private val items: List<JsonObject>,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val attempt: MutableState<Int>,
    private val fullHint: MutableState<String?>,
) {
    /** One join request row in the lazy list, with reject and accept actions. */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must come from this same items list, since an out-of-range index throws here.
        val req = items[index]
        val requester = req.asObj()?.get("requester")?.asObj()
        // The name is the nickname if it is not blank, else the username, even a blank one. If
        // neither exists it is "用户 " plus requester_id, for example "用户 42", or "用户 " alone when
        // the id is missing.
        val name = requester?.s("nickname")?.takeIf { it.isNotBlank() }
            ?: requester?.s("username")
            ?: ("用户 " + (req.l("requester_id") ?: ""))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When requester_id is absent, the avatar gets 0 as its id.
            Avatar(requester?.s("avatar_url"), name, req.l("requester_id") ?: 0L, size = 42.dp)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(name, color = colors.text, style = KcTheme.type.rowTitle)
                // A non-blank answer gets the "回答：" prefix and is joined to a non-blank message
                // with " · ". For example, answer "yes" and message "hi" give "回答：yes · hi". If
                // both are blank, info is empty and no caption is drawn.
                val info = listOfNotNull(req.s("answer")?.takeIf { it.isNotBlank() }?.let { "回答：$it" },
                    req.s("message")?.takeIf { it.isNotBlank() }).joinToString(" · ")
                if (info.isNotBlank()) Text(info, color = colors.muted, style = KcTheme.type.caption,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Both actions call the same function and differ only in the accept flag.
            Text("拒绝", color = colors.muted, style = KcTheme.type.secondary,
                modifier = Modifier.clickable { joinRequestsSheetDecide(scope, graph, onChanged, attempt, context, fullHint, req, accept = false) }.padding(8.dp))
            Text("同意", color = colors.accent, style = KcTheme.type.secondary,
                modifier = Modifier.clickable { joinRequestsSheetDecide(scope, graph, onChanged, attempt, context, fullHint, req, accept = true) }.padding(8.dp))
        }
    }
}

/**
 * Accepts or rejects one join request, as the join requests sheet does: success refreshes the
 * conversations and reloads the list; a full group keeps the request pending and sets [fullHint].
 */
internal fun joinRequestsSheetDecide(
    scope: CoroutineScope,
    graph: AppGraph,
    onChanged: () -> Unit,
    attempt: MutableState<Int>,
    context: Context,
    fullHint: MutableState<String?>,
    req: JsonObject,
    accept: Boolean,
) {
    // If the request has no numeric id, no coroutine is launched and nothing happens.
    val id = req.l("id") ?: return
    scope.launch {
        // The last path segment picks the action, and the body is an empty JSON object.
        runCatching { graph.api.post("/conversations/join-requests/$id/${if (accept) "accept" else "reject"}", JsonObject(emptyMap())) }
            .onSuccess { graph.conversations.refreshSoon(0); onChanged(); attempt.value++ }
            .onFailure {
                if (it.getApiCode() == "group_full") {
                    // member_count and limit come from the error details. For example, 200 and 200
                    // give "群里已有 200 人，达到当前档位上限 200 人". If either is missing, the generic text is
                    // used.
                    val n = (it as ApiException).detailLong("member_count")
                    val lim = it.detailLong("limit")
                    fullHint.value = if (n != null && lim != null) "群里已有 ${n} 人，达到当前档位上限 ${lim} 人" else "群人数已达到当前档位上限"
                } else {
                    // Any error code other than group_full shows a toast built from userMessage.
                    toast(context, it.userMessage())
                }
            }
    }
}
