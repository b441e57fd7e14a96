/*
 * Fetches a password change challenge into Compose state, raising busy around the request and
 * turning failures into a user message.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.serialization.json.JsonObject

/**
 * 请求改密验证：POST auth/password/change/request，取回验证码与评论页地址。
 */
internal suspend fun passwordCardRequestChallenge(
    busy: MutableState<Boolean>, graph: AppGraph, code: MutableState<String>,
    commentUrl: MutableState<String>, error: MutableState<String>,
) {
    busy.value = true
    runCatching {
        // The cast sits inside runCatching, so a non-object response lands in onFailure like a
        // network error.
        graph.api.post("/auth/password/change/request") as JsonObject
    }.onSuccess { obj ->
        code.value = obj.string("verification_code"); commentUrl.value = obj.string("comment_url")
        error.value = ""
    }.onFailure { error.value = it.userMessage() }
    // Runs after either branch because runCatching captures the exception.
    busy.value = false
}
