package ink.kuke.chat.core.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

val KcJson = Json {
    ignoreUnknownKeys = true // 容忍后端新增字段
    explicitNulls = false
    coerceInputValues = true
    isLenient = true
}

/** OkHttp Call 的 coroutine 适配。 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Cancellation has already ended the coroutine, so the failure OkHttp reports for the
            // cancelled call is dropped.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }
        override fun onResponse(call: Call, response: Response) {
            cont.resume(response)
        }
    })
    // Cancelling the coroutine also cancels the HTTP call, so it does not keep running in the
    // background.
    cont.invokeOnCancellation { runCatching { cancel() } }
}

/** 面向用户的错误文案。 */
fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message
    is java.io.IOException -> "网络不太好，稍后再试"
    else -> message ?: "出了点问题"
}

fun JsonElement.obj(): JsonObject = jsonObject
