/*
 * Requests a profile share link from the server and copies it to the clipboard, reporting the
 * outcome through toast and bracketing the work with the sharing flag.
 */
package ink.kuke.chat.feature.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * 生成并复制个人主页分享链接 — 「分享主页」按钮的逻辑。
 *
 * POST /invites/user/{userId} → 取响应中的 url → 复制到剪贴板 + toast「已复制主页链接」；
 * 失败 toast userMessage(error)。
 *
 * 无论成功还是失败，最后都把 sharing 复位为 false。
 */
internal suspend fun shareProfileLink(
    sharing: MutableState<Boolean>,
    graph: AppGraph,
    profile: MyProfile,
    context: Context,
    toast: ToastState,
    scope: CoroutineScope,
) {
    sharing.value = true
    runCatching {
        // A non-object response or a missing url both end in error(...), which throws and routes
        // to onFailure.
        val res = graph.api.post("/invites/user/${profile.id}") as? JsonObject
        res?.string("url") ?: error("分享链接生成失败")
    }.onSuccess { url ->
        copyToClipboard(context, "个人主页链接", url)
        toast.show("已复制主页链接", scope)
    }.onFailure { toast.show(it.userMessage(), scope) }
    // Reached on both paths because runCatching captures the thrown exception.
    sharing.value = false
}
