/*
 * Submits the verification code and new password, recording the outcome as done, waiting or an
 * error message in Compose state; passwordCardSubmitClick only forwards its arguments unchanged to
 * passwordCardSubmit.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 改密提交：转交 passwordCardSubmit。 */
internal suspend fun passwordCardSubmitClick(
    busy: MutableState<Boolean>, graph: AppGraph, code: MutableState<String>,
    password: MutableState<String>, done: MutableState<Boolean>,
    waiting: MutableState<Boolean>, error: MutableState<String>,
) = passwordCardSubmit(
    busy = busy, graph = graph, code = code, password = password,
    done = done, waiting = waiting, error = error,
)

/**
 * 提交验证码与新密码（POST /auth/password/change/confirm）。404 表示评论区还没看到验证码：
 * 转入等待，由调用方每 5 秒重试。
 */
internal suspend fun passwordCardSubmit(
    busy: MutableState<Boolean>, graph: AppGraph, code: MutableState<String>,
    password: MutableState<String>, done: MutableState<Boolean>,
    waiting: MutableState<Boolean>, error: MutableState<String>,
) {
    busy.value = true
    runCatching {
        graph.api.post("/auth/password/change/confirm", buildJsonObject { put("code", code.value); put("new_password", password.value) })
    }.onSuccess {
        // Success clears waiting, the error text and both inputs, so a later submit starts from
        // empty code and password.
        done.value = true; waiting.value = false; error.value = ""; password.value = ""; code.value = ""
    }.onFailure { e ->
        if (e is ApiException && e.status == 404) {
            waiting.value = true
            error.value = "还没在评论区看到验证码，每 5 秒自动重试，评论发出后会自动完成。"
        } else {
            waiting.value = false
            error.value = e.userMessage()
        }
    }
    // Reset after both branches, since runCatching keeps the exception from escaping.
    busy.value = false
}
