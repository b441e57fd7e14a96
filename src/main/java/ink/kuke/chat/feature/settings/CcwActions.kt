/*
 * Runs the CCW card's button actions. runCcwAction launches a suspend action in the caller's
 * scope, sets busy while it runs and turns a failure into a toast. The three action classes are
 * suspend function objects that forward their captured arguments to ccwSyncProfileOff,
 * ccwBindingChallenge or ccwBindingCheck, so any of them can be passed as that action.
 * ccwCardApplyChallenge stores a response as the current challenge, and once its status is
 * "verified" it also reloads the user.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** CCW 卡片的按钮动作：运行期间置 [busy]，失败时轻提示。 */
internal fun runCcwAction(scope: CoroutineScope, busy: MutableState<Boolean>, toast: ToastState, action: suspend () -> Unit) {
    scope.launch {
        busy.value = true
        // runCatching catches every Throwable, so the reset below still runs after a failure; an
        // exception that escaped here would leave busy stuck at true.
        runCatching { action() }.onFailure { toast.show(it.userMessage(), scope) }
        busy.value = false
    }
}

/** 「刷新数据」：只同步 CCW 统计，不覆盖资料。 */
internal class CcwRefreshAction(
    private val graph: AppGraph,
    private val toast: ToastState,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() = ccwSyncProfileOff(graph, toast, scope, onChanged)
}

/** 「生成验证码」：申请新的绑定挑战。 */
internal class CcwGenerateCodeAction(
    private val graph: AppGraph,
    private val onChanged: () -> Unit,
    private val challenge: MutableState<JsonObject?>,
) : suspend () -> Unit {
    override suspend fun invoke() = ccwBindingChallenge(graph, onChanged, challenge)
}

/** 「立即检查」：核验当前挑战。 */
internal class CcwCheckAction(
    private val graph: AppGraph,
    private val onChanged: () -> Unit,
    private val challenge: MutableState<JsonObject?>,
) : suspend () -> Unit {
    override suspend fun invoke() = ccwBindingCheck(graph, onChanged, challenge)
}

/** 记下挑战；已验证时刷新当前用户并通知页面重新加载。 */
internal suspend fun ccwCardApplyChallenge(
    onChanged: () -> Unit,
    challenge: MutableState<JsonObject?>,
    graph: AppGraph,
    res: JsonElement,
) {
    // A response that is not a JSON object becomes null, which clears the challenge and then
    // returns at the next check.
    challenge.value = orNullObject(res)
    if (challenge.value?.string("status") != "verified") return
    // A failed reload of /auth/me is swallowed, so onChanged still runs and the page reloads with
    // whatever user the session already held.
    runCatching {
        graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), graph.api.get("/auth/me")))
    }
    onChanged()
}
