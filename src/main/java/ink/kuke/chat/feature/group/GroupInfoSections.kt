/*
 * Builds the cards of the group profile page. Each card reads from GroupModel or GroupExtras and
 * renders it. Actions that need more input assign extras.sheet, and GroupExtrasHost then opens the
 * matching sheet; simple switches call model.patch or an extras method directly. The bots, emoji
 * and game sections each start their own load in a LaunchedEffect keyed by the conversation id, so
 * switching groups reloads them. SheetField is the shared input, counter and save form used by the
 * text-editing sheets.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.PlusTierTag
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 资料页头里的建群时间；解析不了时为 null，副标题就只写成员数。 */
internal fun fmtFriendlyTime(iso: String): String? = listTime(iso).ifEmpty { null }

/** 资料页头：群头像（管理员点它换头像）、群名、档位标记和副标题。 */
@Composable
internal fun GroupHead(
    name: String,
    avatarUrl: String?,
    conversationId: Long,
    subtitle: String,
    plusTier: String,
    apiEditable: Boolean,
    onEdit: () -> Unit,
) {
    val colors = KcTheme.colors
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar is clickable only when apiEditable is true; otherwise taps do nothing.
        Column(Modifier.clickable(enabled = apiEditable, onClick = onEdit)) {
            Avatar(avatarUrl, name, conversationId, 56.dp)
        }
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize, so the tier tag
                // stays visible, while a short name does not push the tag to the far edge.
                Text(name, color = colors.text, style = KcTheme.type.title, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                PlusTierTag(plusTier, Modifier.padding(start = 6.dp), compact = true)
            }
            Text(subtitle, color = colors.muted, style = KcTheme.type.caption, modifier = Modifier.padding(top = 4.dp))
            if (apiEditable) Text("点头像更换", color = colors.subtle, style = KcTheme.type.caption)
        }
    }
}

/** 签到与等级卡：今日签到、连续天数、经验进度、等级头衔，以及群排行榜入口。 */
@Composable
internal fun GroupGrowthCard(model: GroupModel, extras: GroupExtras, levelTitle: String?) {
    val colors = KcTheme.colors
    // A null value means the check-in status is not loaded yet; each line below then shows
    // fallback text.
    val c = model.checkin
    Card {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBlock(KcIcons.calendar, colors.accent)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // Joins whichever parts exist. Level 3 with the title "新人" gives "LV3 · 新人"; with
                // no status and no title it falls back to "群签到".
                Text(
                    listOfNotNull(c?.let { "LV${it.level}" }, levelTitle).joinToString(" · ").ifEmpty { "群签到" },
                    color = colors.text,
                    style = KcTheme.type.rowTitle,
                )
                Text(
                    c?.let { "连续 ${it.streak} 天 · 累计 ${it.total} 天 · 经验 ${it.exp}/${it.nextExp}" } ?: "每天签到攒经验",
                    color = colors.muted,
                    style = KcTheme.type.caption,
                )
            }
            // True only when the status is loaded and says the user has checked in today.
            val done = c?.checkedInToday == true
            // Tapping opens the check-in sheet for an optional note rather than checking in
            // directly. The button stays disabled once the user has checked in, or while a
            // check-in is running.
            KcButton(
                if (done) "已签到" else if (model.checkinBusy) "签到中…" else "签到",
                { extras.sheet = GroupExtra.Checkin },
                Modifier.padding(start = 8.dp),
                enabled = !done && !model.checkinBusy,
            )
        }
        // The leaderboard always opens on the level board; the other types are chosen inside the
        // sheet.
        GroupRow(KcIcons.award, "群排行榜", null) { extras.sheet = GroupExtra.Leaderboard("level") }
    }
}

/** 本群安装的机器人；管理员可以开关或移出。没有机器人时不显示。 */
@Composable
internal fun GroupBotsSection(extras: GroupExtras, isManager: Boolean) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    LaunchedEffect(extras.conversationId) { extras.loadBots() }
    val bots = extras.bots.orEmpty()
    // Returning before Card means a group with no bots, or with bots still loading, shows no empty
    // card.
    if (bots.isEmpty()) return
    Card {
        Text("群机器人", color = colors.muted, style = KcTheme.type.caption, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
        bots.forEach { bot ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = isManager && !extras.botBusy) { extras.sheet = GroupExtra.RemoveBot(bot) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(bot.avatarUrl, bot.name, bot.botId, 34.dp)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(bot.name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    bot.description?.let { Text(it, color = colors.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                if (isManager) KcSwitch(bot.enabled, { on -> extras.toggleBot(bot, on) { toast(context, it) } }, enabled = !extras.botBusy)
            }
        }
    }
}

/** 群表情入口：显示已有数量，点开群表情页。 */
@Composable
internal fun GroupEmojiEntry(graph: AppGraph, extras: GroupExtras, isManager: Boolean) {
    // Load errors are swallowed, so the row simply shows whatever count is cached.
    LaunchedEffect(extras.conversationId) { runCatching { GroupEmojis.load(graph, extras.conversationId) } }
    val count = GroupEmojis.cached(extras.conversationId)?.size
    Card {
        GroupRow(
            KcIcons.heart,
            "群表情",
            when {
                // With nothing cached, the row shows no trailing text.
                count == null -> null
                count == 0 -> if (isManager) "添加" else "暂无"
                else -> "$count 个"
            },
        ) { extras.sheet = GroupExtra.Emojis }
    }
}

/** 群任务：管理员开关任务功能，开启后设置谁可以创建任务。 */
@Composable
internal fun GroupTaskSettings(detail: GroupDetail, model: GroupModel) {
    val context = LocalContext.current
    Card {
        // Toggling sends tasks_enabled to /settings, and say reports the result.
        SwitchRow(KcIcons.listChecks, "群任务", detail.tasksEnabled, "在群里发布、认领和完成任务") { on ->
            model.patch("/settings", buildJsonObject { put("tasks_enabled", on) }) { say(context, it) }
        }
        // Who may create tasks is offered only while tasks are enabled.
        if (detail.tasksEnabled) GroupTaskSettingsContent(KcTheme.colors, detail, model, context)
    }
}

/** 游戏模式（仅群主）：开关，以及要绑定的作品。 */
@Composable
internal fun GameModeSection(extras: GroupExtras) {
    val colors = KcTheme.colors
    LaunchedEffect(extras.conversationId) { extras.loadGame() }
    val game = extras.game
    Card {
        SwitchRow(KcIcons.gamepad2, "游戏模式", game?.enabled == true, game?.creationOid?.let { "作品 $it" }) { on ->
            if (!extras.gameBusy) extras.saveGame(on, extras.gameDraft)
        }
        // A blank draft shows "未设置"; the draft is edited in the GameOid sheet.
        GroupRow(KcIcons.link, "绑定作品", extras.gameDraft.ifBlank { "未设置" }) { extras.sheet = GroupExtra.GameOid }
        extras.gameError?.let {
            Text(it, color = colors.danger, style = KcTheme.type.caption, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
        }
    }
}

/** 文字编辑子页的表单：输入框（截到 [maxLength]）、字数和保存。保存交出去掉首尾空白的文字并关闭。 */
@Composable
internal fun ColumnScope.SheetField(
    text: String,
    placeholder: String,
    maxLength: Int,
    singleLine: Boolean,
    onChange: (String) -> Unit,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Input is cut to maxLength before it reaches onChange, so text never exceeds the limit. A
    // single-line field is 44dp tall and a multi-line one 96dp.
    KcTextField(text, { onChange(it.take(maxLength)) }, placeholder, Modifier.fillMaxWidth(), singleLine = singleLine, height = if (singleLine) 44.dp else 96.dp)
    // The counter counts the untrimmed text, so leading and trailing spaces are included.
    Text("${text.length}/$maxLength", color = KcTheme.colors.subtle, style = KcTheme.type.caption, modifier = Modifier.align(Alignment.End))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        KcButton("取消", onDismiss, Modifier.weight(1f), filled = false)
        // onSave gets the trimmed text, and then the sheet closes straight away, whatever the
        // outcome of the save.
        KcButton("保存", { onSave(text.trim()); onDismiss() }, Modifier.weight(1f))
    }
}
