package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.feature.chat.toast
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs the whole share inside runCatching, so any thrown error, including the error calls below,
 * ends in a failure toast rather than propagating; the sharing flag is reset after either outcome.
 */
internal suspend fun shareGroupCard(
    graph: AppGraph, g: GroupDetail, targetId: Long, note: MutableState<String>, ctx: Context, onDone: () -> Unit, sharing: MutableState<Boolean>,
) = runCatching {
    // A missing object or url stops the share before any message is posted; the token is optional
    // and goes on the card only when present.
    val invite = graph.api.post("/invites/group/${g.id}").asObj()
        ?: error("邀请链接生成失败")
    val inviteUrl = invite.s("url") ?: error("邀请链接生成失败")
    val inviteToken = invite.s("token")
    // Optional fields (avatar, blank description, category) are left out of the card rather than
    // sent as null or empty.
    val card = buildJsonObject {
        put("type", "group")
        put("conversation_id", g.id)
        put("title", g.title)
        g.avatarUrl?.let { put("avatar_url", it) }
        if (g.description.isNotBlank()) put("description", g.description)
        g.category?.let { put("category", it) }
        put("member_count", g.memberCount)
        put("join_mode", g.joinMode)
        put("auto_approve", g.autoApprove)
        inviteToken?.let { put("invite_token", it) }
        put("invite_url", inviteUrl)
    }
    // A note of "  hi " gives "hi\n" plus the URL; a blank note is dropped, leaving only the URL.
    val content = listOf(note.value.trim(), inviteUrl).filter { it.isNotEmpty() }.joinToString("\n")
    graph.api.post(
        "/conversations/$targetId/messages",
        buildJsonObject {
            put("content", content)
            put("type", "text")
            put("metadata", buildJsonObject { put("share_card", card) })
        },
    )
}.onSuccess {
    // The refresh, toast and onDone run only after the message post returns without throwing.
    graph.conversations.refreshSoon(0L)
    toast(ctx, "群聊名片已发送")
    onDone()
}.onFailure { e -> toast(ctx, e.userMessage()) }.also { sharing.value = false }
