/*
 * Renders a bot's detail page and switches to its dashboard or editor sub-page. All state lives in
 * remember holders inside BotScreen. A LaunchedEffect keyed on botId and a tick counter loads the
 * bot and its reviews, and most completed actions increment tick to trigger a reload. Coroutine
 * helpers such as OpenDirectChat, RotateBotKey and reviewSaveAction are launched in the screen's
 * scope and receive the holders they work with. Dialogs are composed after KcPage, each one driven
 * by its own flag or nullable value. A toast clears itself after 2000 ms.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.tasks.Card
import ink.kuke.chat.feature.tasks.CenterText
import ink.kuke.chat.feature.tasks.ChoiceDialog
import ink.kuke.chat.feature.tasks.ConfirmDialog
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.ErrorBlock
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SectionLabel
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.components.KcSegmentedControl
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.icons.solid
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A bot's page: who it is, its commands, reviews (with my own rating and replies) and facts; add
 * it to a group or chat with it. Its owner also gets the dashboard, the editor, stop/start, a new
 * key and delete ([BotManageButton]).
 */
@Composable
fun BotScreen(graph: AppGraph, botId: Long) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // remember has no keys here, so the BotApi is created once and kept for as long as this
    // composable stays in the composition.
    val api = remember { BotApi(graph.api) }
    // me is null when there is no session, and that hides the my-review section in the Reviews
    // tab.
    val session by graph.session.session.collectAsState()
    val me = session?.user

    // page picks which of the three views is rendered. Dashboard and Edit only take effect once a
    // bot has loaded.
    var page by remember { mutableStateOf<BotPageState>(BotPageState.Detail) }
    var bot by remember { mutableStateOf<Bot?>(null) }
    var reviews by remember { mutableStateOf<List<BotReview>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reviewsError by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableStateOf(DetailTab.About) }
    // tick is a reload counter: its only reader is the LaunchedEffect key, so incrementing it
    // restarts the load.
    val tick = remember { mutableIntStateOf(0) }
    val toast = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val newKey = remember { mutableStateOf<String?>(null) }
    val showMore = remember { mutableStateOf(false) }
    val myRating = remember { mutableIntStateOf(0) }
    val myText = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The pair holds the review being answered and an optional parent reply id. A non-null value
    // opens the reply dialog at the end of BotScreen.
    val replyTarget = remember { mutableStateOf<Pair<BotReview, Long?>?>(null) }
    val replyText = remember { mutableStateOf("") }
    var installing by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf<String?>(null) }

    // The effect is cancelled and restarted when botId or tick changes. The two requests run one
    // after the other, so reviews load only after the bot call has finished, and each failure is
    // stored in its own error field.
    LaunchedEffect(botId, tick.intValue) {
        runCatching { api.bot(botId) }
            .onSuccess { loaded ->
                // My earlier review fills the form once, before I have typed anything.
                if (bot == null) loaded.myReview?.let {
                    // bot stays null until the first successful load, even after failed attempts,
                    // so a retry still prefills the form. Later reloads leave myRating and myText
                    // as the user edited them.
                    myRating.intValue = it.rating.toInt()
                    myText.value = it.content.orEmpty()
                }
                bot = loaded
                error = null
            }
            .onFailure { error = it.userMessage() }
        // A failure of the bot request does not stop this one, so reviews can load even when the
        // bot does not.
        runCatching { api.reviews(botId) }
            .onSuccess {
                reviews = it
                reviewsError = null
            }
            .onFailure { reviewsError = it.userMessage() }
    }
    // The effect is keyed on the message text: a new text restarts the 2000 ms timer, but setting
    // the same text again while it is shown does not.
    toast.value?.let { message ->
        LaunchedEffect(message) {
            delay(2000)
            toast.value = null
        }
    }

    // current is the last bot that loaded successfully. A failed reload keeps it, and error only
    // shows as an ErrorBlock while current is null, so a failed refresh of a shown bot produces no
    // message.
    val current = bot
    when (page) {
        // return leaves before KcPage and all the dialogs, so none of them compose on the
        // sub-page. While bot is null the branch does nothing and the detail page renders instead.
        BotPageState.Dashboard -> if (current != null) {
            BotDashboardPage(graph, current, onBack = { page = BotPageState.Detail })
            return
        }
        BotPageState.Edit -> if (current != null) {
            // onSaved goes back to Detail and increments tick, so the edited bot is fetched again.
            BotEditorPage(graph, current, onBack = { page = BotPageState.Detail }, onSaved = {
                page = BotPageState.Detail
                tick.intValue++
            })
            return
        }
        BotPageState.Detail -> Unit
    }

    KcPage(
        current?.name ?: "机器人",
        { nav.back() },
        actions = { BotManageButton(current, me, showMore, colors).run { invoke() } },
    ) {
        Box(Modifier.fillMaxSize()) {
            val err = error
            // The branches are checked in order: the error block appears only when no bot has
            // loaded, its retry increments tick, and otherwise a loading text shows until a bot
            // arrives.
            when {
                current == null && err != null -> ErrorBlock(err, { tick.intValue++ })
                current == null -> CenterText("正在加载…")
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    BotHeader(current, type, colors)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // For a disabled bot the add button is left out, so the message button is
                        // the only weighted child and takes the whole row.
                        if (!current.disabled) PrimaryButton("添加到群聊", { installing = true }, Modifier.weight(1f))
                        SoftButton(if (busy.value) "正在打开…" else "发消息", {
                            // busy is set before the coroutine starts, so a second tap while the
                            // chat is opening is ignored. OpenDirectChat receives the busy holder.
                            if (!busy.value) {
                                busy.value = true
                                scope.launch { OpenDirectChat(api, current, nav, toast, busy)() }
                            }
                        }, Modifier.weight(1f))
                    }
                    KcSegmentedControl(DetailTab.entries, tab, label = { it.label }, onSelect = { tab = it })
                    when (tab) {
                        DetailTab.About -> Card {
                            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(
                                    current.description?.takeIf { it.isNotBlank() } ?: "这个机器人还没有写介绍",
                                    color = colors.text,
                                    style = type.body,
                                )
                                // The text is split into lines, blank lines are dropped and the
                                // rest are trimmed. For example "a\n\n  b " gives two bullets, "·
                                // a" and "· b".
                                current.functions?.lines()?.filter { it.isNotBlank() }?.forEach {
                                    Text("· ${it.trim()}", color = colors.muted, style = type.secondary)
                                }
                            }
                        }
                        DetailTab.Commands -> {
                            // The parsed list is remembered per commands string, so it is parsed
                            // again only when the loaded commands change.
                            val commands = remember(current.commands) { parseBotCommands(current.commands) }
                            if (commands.isEmpty()) Text("没有写指令", color = colors.subtle, style = type.secondary)
                            commands.forEach { cmd ->
                                Card {
                                    Column(Modifier.padding(12.dp)) {
                                        Text((listOf(cmd.command) + cmd.params).joinToString(" "), color = colors.accent, style = type.secondary)
                                        if (cmd.description.isNotBlank()) Text(cmd.description, color = colors.muted, style = type.caption)
                                    }
                                }
                            }
                        }
                        DetailTab.Reviews -> {
                            // The owner does not rate their own bot.
                            if (me != null && me.id != current.ownerId) {
                                // This section is skipped both for the owner and when no one is
                                // signed in, because me is null then.
                                SectionLabel("我的评价")
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Tapping star n sets the rating to n, and stars 1 through n
                                    // draw solid. With a rating of 3, stars 1–3 are solid in
                                    // colors.star and stars 4–5 are outlined.
                                    for (star in 1..5) {
                                        val on = star <= myRating.intValue
                                        Box(Modifier.clip(RoundedCornerShape(8.dp)).clickable { myRating.intValue = star }.padding(4.dp)) {
                                            KcIcon(
                                                if (on) KcIcons.star.solid() else KcIcons.star,
                                                if (on) colors.star else colors.subtle,
                                                size = 26.dp,
                                                contentDescription = "$star 星",
                                            )
                                        }
                                    }
                                }
                                // take(500) cuts any longer input, including a paste, to 500
                                // characters.
                                PlainField(myText.value, { myText.value = it.take(500) }, "说说用下来的感受（选填）", singleLine = false, minHeight = 76.dp)
                                PrimaryButton(
                                    if (saving.value) "正在提交…" else "提交评价",
                                    {
                                        // saving is set before the launch, which disables the
                                        // button until reviewSaveAction gets the holder back. The
                                        // enabled check also requires a rating of 1–5, so the
                                        // initial rating of 0 cannot be submitted.
                                        saving.value = true
                                        scope.launch {
                                            reviewSaveAction(api, current, myRating, myText, view, { toast.value = it }, { tick.intValue++ }, saving)
                                        }
                                    },
                                    Modifier.fillMaxWidth(),
                                    enabled = myRating.intValue in 1..5 && !saving.value,
                                )
                            }
                            // The count comes from the bot record, not from the size of the loaded
                            // reviews list.
                            SectionLabel("全部评价", hint = "${current.reviewCount} 条")
                            val reviewsErr = reviewsError
                            // The error and the empty text exclude each other, but the list below
                            // is drawn either way, so after a failed reload the reviews loaded
                            // earlier still show under the error.
                            if (reviewsErr != null) ErrorBlock(reviewsErr, { tick.intValue++ })
                            else if (reviews.isEmpty()) Text("还没有人评价", color = colors.subtle, style = type.secondary)
                            reviews.forEach { review ->
                                Card {
                                    // The item object is built and invoked right away. It gets the
                                    // replyTarget and replyText holders that drive the reply
                                    // dialog below.
                                    ReviewsTabItemContent(review, type, colors, scope, api, current, { tick.intValue++ }, replyTarget, replyText)()
                                }
                            }
                        }
                        DetailTab.Info -> Card {
                            Column(Modifier.padding(vertical = 4.dp)) {
                                InfoRow("状态", type, colors) { BotStatusLine(current, type, colors) }
                                InfoRow("可见范围", type, colors) { BotVisibilityLine(current, type, colors) }
                                InfoRow("创建者", type, colors) { OwnerAvatarLine(current.owner, current, type, colors) }
                                InfoRow("创建于", type, colors) { BotCreatedLine(current, type, colors) }
                                InfoRow("更新于", type, colors) { BotUpdatedLine(current, type, colors) }
                            }
                        }
                    }
                }
            }
            // The toast is composed last inside the Box, so it draws over the page content at the
            // top center.
            toast.value?.let {
                Text(
                    it,
                    Modifier.align(Alignment.TopCenter).padding(24.dp).clip(RoundedCornerShape(22.dp))
                        .background(colors.text.copy(alpha = 0.88f)).padding(horizontal = 14.dp, vertical = 10.dp),
                    color = colors.panel,
                    style = type.secondary,
                )
            }
        }
    }

    // Every dialog below needs a loaded bot, so nothing after this line composes while loading.
    if (current == null) return
    if (showMore.value) {
        // Choosing an option closes the sheet first. Dashboard and edit switch the page, and
        // status toggles at once without confirmation. Any other key goes into confirm, and only
        // rotate and delete have a dialog for it.
        ChoiceDialog(
            current.name,
            listOf(
                "dashboard" to "数据看板",
                "edit" to "编辑资料",
                "status" to if (current.disabled) "重新启用" else "停用",
                "rotate" to "重置 Key",
                "delete" to "删除",
            ),
            onChoose = { key: String ->
                showMore.value = false
                when (key) {
                    "dashboard" -> page = BotPageState.Dashboard
                    "edit" -> page = BotPageState.Edit
                    "status" -> scope.launch { ToggleBotStatus(api, current, tick, toast)() }
                    else -> confirm = key
                }
            },
            onDismiss = { showMore.value = false },
        )
    }
    when (confirm) {
        "rotate" -> ConfirmDialog(
            "重置 Key",
            "旧 Key 会立刻失效，正在用它的程序要换成新 Key 才能继续工作。",
            "重置",
            {
                // confirm is cleared before the launch, so the dialog closes at once while the
                // request runs.
                confirm = null
                scope.launch { RotateBotKey(api, current, newKey, toast)() }
            },
            { confirm = null },
        )
        "delete" -> ConfirmDialog(
            "删除机器人",
            "删除「${current.name}」后，它会从所有群里移除，且无法恢复。",
            "删除",
            {
                confirm = null
                scope.launch { DeleteBot(api, current, view, nav, toast)() }
            },
            { confirm = null },
        )
    }
    // The key dialog stays while newKey is non-null, and RotateBotKey receives that holder.
    newKey.value?.let { key -> KeyDialog(key, title = "新的 Key", onDismiss = { newKey.value = null }) }
    if (installing) {
        // On success the dialog closes, the message shows as a toast, and tick reloads the bot so
        // values such as installCount are fetched again.
        InstallToGroupDialog(graph, current, { message ->
            installing = false
            toast.value = message
            tick.intValue++
        }, { installing = false })
    }
    replyTarget.value?.let { (review, parentId) ->
        DialogCard({ replyTarget.value = null }, "回复") {
            PlainField(replyText.value, { replyText.value = it.take(500) }, "写下回复…", singleLine = false, minHeight = 76.dp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton("取消", { replyTarget.value = null }, Modifier.weight(1f))
                PrimaryButton("发送", {
                    // The text is read before the dialog closes, and replyText itself is not
                    // cleared here.
                    val text = replyText.value
                    replyTarget.value = null
                    scope.launch {
                        replyToReview(api, current, review, text, parentId, { tick.intValue++ }, { toast.value = it })
                    }
                }, Modifier.weight(1f), enabled = replyText.value.isNotBlank())
            }
        }
    }
}

/**
 * Header row with the avatar, the name with tags, and a rating line with the install count.
 */
@Composable
private fun BotHeader(bot: Bot, type: KcType, colors: KcColors) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BotAvatar(bot, 64.dp)
        Column(Modifier.weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a short name take only its own width, so the tags
                // sit right after it, while a long name is cut to one line.
                Text(bot.name, color = colors.text, style = type.title, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                if (!bot.isPublic) Tag("私有", colors.warn)
                if (bot.disabled) Tag("已停用", colors.danger)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The stars show only for a non-null average above zero. A null or zero average
                // falls through to the no-rating text.
                bot.ratingAverage?.takeIf { it > 0 }?.let { avg ->
                    Stars(avg, 14.dp)
                    Text(ratingText(avg), color = colors.text, style = type.caption)
                } ?: Text("暂无评分", color = colors.subtle, style = type.caption)
                Text("· ${countText(bot.installCount)} 群", color = colors.muted, style = type.caption)
            }
        }
    }
}

/**
 * The label takes all leftover width, so the value is laid out at its natural width against the
 * end of the row.
 */
@Composable
private fun InfoRow(label: String, type: KcType, colors: KcColors, value: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = colors.muted, style = type.body)
        Row(verticalAlignment = Alignment.CenterVertically) { value() }
    }
}
