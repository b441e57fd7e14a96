/*
 * Shows an invite reached through a token: the invite is fetched once per token (and again on each
 * retry), turned into an immutable InviteInfo held in Compose state, and shown as a card with one
 * action button. The button's meaning depends on the invite flags and on the done state, so the
 * same button can join or befriend, open an existing chat or profile, or go back. Accepting posts
 * to the same invite path plus /accept. A group acceptance that returns a conversation id replaces
 * this screen with that chat; any other outcome stays here and only changes the button label.
 */
package ink.kuke.chat.feature.invite

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.asObj
import ink.kuke.chat.feature.chat.b
import ink.kuke.chat.feature.chat.i
import ink.kuke.chat.feature.chat.l
import ink.kuke.chat.feature.chat.o
import ink.kuke.chat.feature.chat.s
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.UserRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme

import java.net.URLEncoder

import kotlinx.coroutines.launch

/**
 * Invite landing screen. Loads the invite for the token and branches on
 * target_type (group vs user).
 */
@Composable
fun InviteScreen(graph: AppGraph, token: String) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val ctx = LocalContext.current
    // This scope belongs to the composition, so an accept request still running when the screen
    // leaves is cancelled.
    val scope = rememberCoroutineScope()

    var info by remember { mutableStateOf<InviteInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the label shown after a non-navigating acceptance; once it is set, the button's label
    // and click both switch to it.
    var done by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry action only to change a key of the loading effect below and make it run
    // again.
    var reload by remember { mutableStateOf(0) }
    // Encoding keeps the token inside a single path segment, so a token containing "/" becomes
    // "%2F" instead of adding path levels.
    val path = "/invites/${URLEncoder.encode(token, "UTF-8")}"

    // Keyed on both token and reload, so a new token or a retry restarts the load, and a load
    // still running is cancelled first.
    LaunchedEffect(token, reload) {
        // Only error is cleared here; info keeps its old value until a new load succeeds.
        error = null
        // runCatching turns both request failures and the thrown IllegalStateException into the
        // failure branch, where a 404 ApiException gets a fixed message and every other error uses
        // userMessage.
        runCatching {
            graph.api.get(path).asObj() ?: throw IllegalStateException("邀请链接无效")
        }.onSuccess { raw ->
            val group = raw.o("group")
            val user = raw.o("user")
            val isGroup = raw.s("target_type") == "group"
            val targetId = raw.l("target_id") ?: 0L
            // takeIf drops a blank first candidate, so the Elvis chain falls through to the second
            // candidate and then to the literal default.
            val title = if (isGroup)
                (group?.let { it.s("display_title") }?.takeIf { it.isNotBlank() })
                    ?: group?.let { it.s("title") } ?: "群聊"
            else
                (user?.let { it.s("nickname") }?.takeIf { it.isNotBlank() })
                    ?: user?.let { it.s("username") } ?: "用户"
            val avatar = (if (isGroup) group else user)?.let { it.s("avatar_url") }
            val subtitle = if (isGroup) {
                // The group id falls back to the invite's own target_id, and the member count
                // defaults to 0 when the group part is missing.
                val gid = group?.let { it.l("id") } ?: raw.l("target_id")
                val members = group?.let { it.i("member_count") } ?: 0
                "群号 $gid · $members 名成员"
            } else {
                "@" + (user?.let { it.s("username") } ?: "")
            }
            val bio = if (isGroup) group?.let { it.s("description") }
            else user?.let { it.s("bio") }
            // Comparing with == true makes a missing or null flag count as false.
            info = InviteInfo(
                isGroup = isGroup,
                targetId = targetId,
                title = title,
                avatarUrl = avatar,
                subtitle = subtitle,
                description = bio?.takeIf { it.isNotBlank() },
                alreadyJoined = raw.b("already_joined") == true,
                alreadyFriends = raw.b("already_friends") == true,
            )
        }.onFailure { error = if ((it as? ApiException)?.status == 404) "邀请链接已失效，或者对应的群聊 / 用户不存在了" else userMessage(it) }
    }

    KcPage(title = "邀请", onBack = nav::back) {
        val inv = info
        when {
            // The error screen appears only while nothing has loaded; once info exists, a later
            // error leaves the card visible.
            error != null && inv == null -> StateText(error!!, danger = true, onRetry = { reload++ })
            inv == null -> StateText("正在读取邀请…")
            else -> {
                // Entrance animation for the card.
                val card = remember { Animatable(0.92f) }
                // A damping ratio of 0.6 is below 1, so the spring can overshoot past 1 before it
                // settles.
                LaunchedEffect(Unit) { card.animateTo(1f, spring(0.6f, 400f)) }

                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(Modifier.padding(top = 24.dp))
                    Column(
                        modifier = Modifier
                            .widthIn(max = 380.dp).fillMaxWidth()
                            .graphicsLayer {
                                scaleX = card.value; scaleY = card.value
                                // Fades in over the same scale range: 0.92 gives alpha 0, 0.96
                                // gives 0.5, and 1.0 gives 1; overshoot above 1 is clamped to
                                // fully opaque.
                                alpha = ((card.value - 0.92f) / 0.08f).coerceIn(0f, 1f)
                            }
                            .clip(RoundedCornerShape(20.dp))
                            .background(c.panel)
                            .padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(if (inv.isGroup) "邀请你加入群聊" else "邀请你添加好友", color = c.muted, style = t.caption)
                        Avatar(inv.avatarUrl, inv.title, inv.targetId, size = 76.dp)
                        Text(inv.title, color = c.text, style = t.title, textAlign = TextAlign.Center)
                        Text(inv.subtitle, color = c.muted, style = t.caption)
                        inv.description?.let { Text(it, color = c.muted, style = t.secondary, textAlign = TextAlign.Center, maxLines = 4) }

                        Box(Modifier.padding(top = 6.dp))
                        // The label checks done first, but the click checks alreadyJoined and
                        // alreadyFriends before done, so those flags always decide navigation even
                        // though done's text wins on screen.
                        val label = done
                            ?: if (inv.alreadyJoined) "进入群聊"
                            else if (inv.alreadyFriends) "查看资料"
                            else if (busy) "处理中…"
                            else if (inv.isGroup) "加入群聊" else "添加好友"
                        KcButton(
                            text = label,
                            onClick = {
                                when {
                                    inv.alreadyJoined -> nav.go(ChatRoute(inv.targetId))
                                    inv.alreadyFriends -> nav.go(UserRoute(inv.targetId))
                                    done != null -> nav.back()
                                    else -> {
                                        // Setting busy disables the button through enabled, so a
                                        // second tap cannot send a second accept request.
                                        busy = true
                                        scope.launch {
                                            runCatching { graph.api.post("$path/accept").asObj() }
                                                .onSuccess { res ->
                                                    val cid = res?.let { it.l("conversation_id") }
                                                    // Navigation happens only for a group invite that
                                                    // returns conversation_id; a group reply without it
                                                    // falls to the done label like a friend request.
                                                    if (inv.isGroup && cid != null) {
                                                        // A failed refresh is swallowed here, so the toast
                                                        // and navigation still happen.
                                                        runCatching { graph.conversations.refresh() }
                                                        toast(ctx, "已加入「${inv.title}」")
                                                        // Going back before opening the chat takes the
                                                        // invite screen off the stack, so Back from the chat
                                                        // does not return here.
                                                        nav.back()
                                                        nav.go(ChatRoute(cid))
                                                    } else {
                                                        // A status of "self" selects a different done label;
                                                        // any other status counts as a sent request.
                                                        done = if (res?.let { it.s("status") } == "self") "这是你自己的名片" else "好友申请已发送"
                                                    }
                                                }
                                                .onFailure { toast(ctx, userMessage(it)) }
                                            // Reached after success and failure alike, because
                                            // runCatching keeps the exception from leaving the
                                            // coroutine.
                                            busy = false
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        )
                    }
                    // This note is shown only for group invites and sits outside the animated
                    // card, so it does not scale or fade.
                    if (inv.isGroup) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            KcIcon(KcIcons.shieldCheck, tint = c.subtle, size = 14.dp)
                            Text("通过邀请链接加群不需要审核", color = c.subtle, style = t.caption, modifier = Modifier.padding(start = 4.dp))
                        }
                    }
                }
            }
        }
    }
}
