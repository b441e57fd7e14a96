/*
 * Hosts the share flow screen. It collects the conversation list and loaded flag from model.graph
 * as lifecycle-aware state, starts model.loadLists once, shows each model.notice as a toast and
 * then clears it, and auto-selects a preselected conversation once that conversation is listed.
 * The body is chosen in order: a reading message while parsing, an empty state when there is no
 * usable payload, otherwise the list from shareListContent above SendBar. Recents and friends are
 * filtered by the trimmed query and remembered against their inputs. Friends who already have a
 * direct chat are dropped so no one is listed twice.
 */
package ink.kuke.chat.feature.share

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.ButtonKind
import ink.kuke.chat.ui.components.ButtonSize
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.components.KcSpinner
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.math.max

/**
 * 分享落点：选择收件人，并把分享的内容发送出去。
 */
@Composable
fun ShareScreen(model: ShareModel, onClose: () -> Unit, onSent: (ShareOutcome) -> Unit) {
    val ink = plusInk()
    val type = KcTheme.type
    val context = LocalContext.current
    // The State objects are kept alongside their delegated values, because shareListContent
    // receives the State holders while this function reads the plain values.
    val conversationsState = model.graph.conversations.items.collectAsStateWithLifecycle()
    val conversations by conversationsState
    val loadedState = model.graph.conversations.loaded.collectAsStateWithLifecycle()
    val loaded by loadedState

    // The system back gesture closes the screen the same way the close button does.
    BackHandler(onBack = onClose)

    // 加载会话与好友列表。
    LaunchedEffect(Unit) { model.loadLists() }

    // The effect is keyed on the note text, so each new notice toasts once. Setting notice to null
    // afterwards removes this effect on the next composition.
    model.notice?.let { note ->
        LaunchedEffect(note) {
            toast(context, note)
            model.notice = null
        }
    }

    // 预选收件人：等该会话出现在会话列表里后，自动勾选一次（已选中则不再切换）。
    model.preselect?.let { chosen ->
        if (model.payload != null) {
            // The effect restarts whenever the conversation list changes. It returns early until
            // the chosen id is present. consumePreselect runs before the toggle, and the toggle is
            // skipped when that conversation is already selected, so preselection never deselects.
            LaunchedEffect(chosen, conversations) {
                val target = conversations.find { it.id == chosen } ?: return@LaunchedEffect
                model.consumePreselect()
                if (model.selected.none { it.conversationId == chosen }) model.toggle(target.shareTarget())
            }
        }
    }

    val payload = model.payload

    Column(Modifier.fillMaxSize().background(KcTheme.colors.panel)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val interaction = rememberInteraction()
            Box(
                Modifier
                    .size(44.dp)
                    .pressScale(interaction, 0.9f)
                    .clip(CircleShape)
                    .clickable(interactionSource = interaction, indication = null, onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.close, ink.ink, size = 22.dp, contentDescription = "关闭")
            }
            Text("发送给", Modifier.padding(start = 4.dp).weight(1f), color = ink.ink, style = type.title)
            // The count appears only once at least one target is selected. "tnum" keeps its digits
            // equal width.
            if (model.selected.isNotEmpty()) {
                Text(
                    "已选 ${model.selected.size} / 9",
                    Modifier.padding(end = 14.dp),
                    color = ink.faint,
                    style = type.caption.copy(fontFeatureSettings = "tnum"),
                )
            }
        }

        when {
            // Parsing is checked first, so the reading message replaces the body even if a payload
            // is already set.
            model.parsing -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("正在读取分享的内容…", style = type.secondary, color = ink.sub)
            }

            // A null or empty payload shows this file's private EmptyShare. It takes weight(1f) so
            // it fills the height under the top bar, and no SendBar is shown.
            payload == null || payload.isEmpty -> EmptyShare(onClose, Modifier.weight(1f))

            else -> {
                // Trimming means surrounding spaces do not affect matching; " al " matches a name
                // containing "Al" because the comparison ignores case.
                val query = model.query.trim()
                // 私聊的对端不在通讯录里重复列出。
                val withChat = remember(conversations) {
                    // Collects the user id of every non-group conversation that has a direct user,
                    // i.e. everyone the user already chats with one to one.
                    conversations
                        .mapNotNull { c -> c.directUser?.id?.takeIf { !c.isGroup } }
                        .toSet()
                }
                // Recents are sorted by updatedAt, newest first, then kept only if the name
                // contains the query ignoring case. An empty query keeps them all.
                val recents = remember(conversations, query) {
                    conversations
                        .sortedByDescending { it.updatedAt }
                        .filter { query.isEmpty() || it.name().contains(query, ignoreCase = true) }
                        .map { it.shareTarget() }
                }
                // A friend passes the query if either the display name or the username contains
                // it, ignoring case.
                val friendTargets = remember(model.friends, query, withChat) {
                    model.friends
                        // Bot 不作收件人。
                        .filter { it.id !in withChat && !it.isBot }
                        .filter {
                            query.isEmpty() || it.displayName.contains(query, ignoreCase = true) ||
                                it.username.contains(query, ignoreCase = true)
                        }
                        .map { it.shareTarget() }
                }

                // weight(1f) makes the list take the space between the top bar and SendBar, so the
                // bar stays pinned at the bottom.
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Preview, search, chosen strip, recent chats and friends, each row showing
                    // whether the payload can go there.
                    shareListContent(model, recents, friendTargets, payload, query, type, ink, loadedState, conversationsState)

                    // 有搜索词时显示搜索提示
                    if (query.isNotEmpty()) item(key = "hint") { SearchMiss(query) }

                    // The spinner shows only while loading is unfinished and both filtered lists
                    // are empty. Like "hint", it comes after shareListContent's tail item.
                    if (!loaded && recents.isEmpty() && friendTargets.isEmpty()) {
                        item(key = "spin") {
                            Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                                KcSpinner()
                            }
                        }
                    }
                }

                // SendBar appears only in this branch, so the parsing and empty states have no
                // send controls.
                SendBar(model = model, onSent = onSent)
            }
        }
    }
}

/**
 * This private EmptyShare is file-scoped and separate from the one in ShareListContent. It shows a
 * bold title, an explanation that this source isn't supported, and a small secondary back button
 * that calls onClose.
 */
@Composable
private fun EmptyShare(onClose: () -> Unit, modifier: Modifier) {
    val ink = plusInk()
    val type = KcTheme.type
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("没有读到可分享的内容", style = type.body.copy(fontWeight = FontWeight.SemiBold), color = ink.ink)
        Spacer(Modifier.height(6.dp))
        Text("这个来源暂不支持分享到 KuKe", style = type.secondary, color = ink.faint)
        Spacer(Modifier.height(18.dp))
        KcButton(text = "返回", kind = ButtonKind.Secondary, size = ButtonSize.Sm, onClick = onClose)
    }
}

/** 预览区带圆角的「消息气泡」。 */
@Composable
private fun PreviewBubble(text: String? = null, image: Bitmap? = null) {
    val ink = plusInk()
    val type = KcTheme.type
    val glowShape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .shadow(1.dp, glowShape, clip = false)
            .clip(glowShape)
            .background(ink.wash, glowShape)
            .border(1.dp, ink.line, glowShape),
    ) {
        when {
            // The aspect ratio is width over height, floored at 0.4. A 100x1000 image (ratio 0.1)
            // is therefore drawn at 0.4, no taller than 2.5 times its width. The image is drawn at
            // 72% alpha.
            image != null -> androidx.compose.foundation.Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(max(0.4f, image.width.toFloat() / image.height)),
                contentScale = ContentScale.Fit,
                alpha = 0.72f,
            )

            else -> Text(
                text = text ?: "",
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                style = type.body.copy(lineHeight = 22.sp),
                color = ink.sub,
                maxLines = 9,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun GroupHeader(text: String) {
    val ink = plusInk()
    val type = KcTheme.type
    Box(Modifier.fillMaxWidth().padding(start = 22.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)) {
        // The label uses the theme's group text style in the faint ink color.
        Text(text, style = type.group, color = ink.faint)
    }
}

/** 搜索时列表末尾的提示。 */
@Composable
private fun SearchMiss(query: String) {
    val ink = plusInk()
    // The trimmed query is embedded in the sentence, telling the user that only chats and friends
    // whose names contain it are listed.
    Text(
        "只列出名字里有「$query」的聊天和好友",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        style = KcTheme.type.caption,
        color = ink.faint,
    )
}
