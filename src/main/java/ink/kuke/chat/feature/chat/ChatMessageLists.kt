/*
 * Searches the messages of one conversation by keyword and category, and shows the results, or a
 * caller-supplied message list, as tappable rows. MessageResultRow draws each row and colors every
 * match of the query. ChatSearchPage waits 400 ms after the query or category changes, then loads
 * the first page of 20. It loads further pages, keyed by before_id, whenever the end of the list
 * is composed. Entries are decoded either from an object holding a "message" field or as a bare
 * message, and entries that fail both are dropped. chatSearchPageLoad runs the same request
 * against caller-owned MutableState holders.
 */
package ink.kuke.chat.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.ui.messagePreview
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import java.net.URLEncoder
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Converts the parsed instant to the device's time zone before formatting. When parseInstant
 * yields null, it returns an empty string, so a row with an unreadable createdAt shows no time
 * instead of failing.
 */
fun fullTime(iso: String) = parseInstant(iso)?.atZone(ZoneId.systemDefault())?.format(resultTime) ?: ""
/**
 * Built once at file level and read by fullTime on every call.
 */
private val resultTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@Composable
fun MessageResultRow(message: Message, query: String = "", onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A missing senderId is passed to Avatar as 0.
        Avatar(message.sender?.avatarUrl, message.senderName, message.senderId ?: 0, size = 40.dp)
        Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row {
                Text(
                    message.senderName.orEmpty(), color = colors.muted, style = type.secondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                )
                Text(fullTime(message.createdAt), color = colors.subtle, style = type.caption)
            }
            val preview = messagePreview(message)
            // The unstyled branch is used when nothing would be colored. The blank check also
            // ensures the else branch has a non-empty query, so index always moves forward and the
            // loop ends.
            if (query.isBlank() || !preview.contains(query, ignoreCase = true)) {
                Text(preview, color = colors.text, style = type.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            } else {
                // Highlight every case-insensitive occurrence of the query
                val text = buildAnnotatedString {
                    // For example, preview "Hi hi" with query "hi" gives: found 0, "Hi" colored,
                    // index 2; found 3, " " plain and "hi" colored, index 5, loop ends.
                    var index = 0
                    while (index < preview.length) {
                        val found = preview.indexOf(query, index, ignoreCase = true)
                        if (found < 0) {
                            append(preview.substring(index))
                            break
                        }
                        append(preview.substring(index, found))
                        withStyle(SpanStyle(color = colors.accent)) {
                            append(preview.substring(found, found + query.length))
                        }
                        index = found + query.length
                    }
                }
                Text(text, color = colors.text, style = type.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
fun ChatSearchPage(controller: ChatController, onBack: () -> Unit, onJump: (Message) -> Unit) {
    val colors = KcTheme.colors
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("all") }
    var loading by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }
    var hasMore by remember { mutableStateOf(false) }
    var nextBefore by remember { mutableStateOf<Long?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<Message>>(emptyList()) }
    BackHandler(onBack = onBack)
    // Snapshots the trimmed query and category first, so the reply can be compared with whatever
    // the user has typed since.
    suspend fun load(reset: Boolean) {
        val text = query.trim()
        val cat = category
        // An empty keyword with category "all" clears the list and sends no request.
        if (text.isEmpty() && category == "all") {
            results = emptyList()
            searched = false
            loading = false
            return
        }
        loading = true
        error = null
        val result = runCatching {
            val path = buildString {
                // The page size of 20 here is the same threshold used for the hasMore fallback
                // below.
                append("/conversations/${controller.conversationId}/messages/search?limit=20&category=$category")
                if (text.isNotEmpty()) append("&q=${URLEncoder.encode(text, "UTF-8")}")
                // The cursor is only added when paging. A reset always starts from the newest
                // matches.
                if (!reset) nextBefore?.let { append("&before_id=$it") }
            }
            controller.graph.api.get(path)
        }
        result.onSuccess { data ->
            val root = data.asObj()
            val items = (root?.a("items") ?: data.asArr())?.mapNotNull {
                // Each entry is first read through a "message" field, then as a bare message.
                // Entries that decode neither way are dropped.
                it.asObj()?.get("message")?.let(::decodeMessage) ?: decodeMessage(it)
            }.orEmpty()
            // A later page is thrown away if the query or category changed while it was in flight.
            // Reset loads skip this check and replace the list outright.
            if (!reset && (query.trim() != text || category != cat)) return
            results = if (reset) items else results + items
            // Without a has_more flag, a full page of 20 is taken to mean more may follow.
            hasMore = root?.b("has_more") ?: (items.size >= 20)
            // Without next_before_id, the last item's id becomes the cursor. For example, a page
            // ending at id 1234 makes the next request add "&before_id=1234".
            nextBefore = root?.l("next_before_id") ?: items.lastOrNull()?.id
            searched = true
        }.onFailure { if (it is CancellationException) throw it; error = it.userMessage() }
        loading = false
    }
    // Debounce typing before searching
    LaunchedEffect(query, category) {
        // Each change of query or category restarts this effect and cancels the pending delay.
        // Only a pause of 400 ms reaches load.
        delay(400)
        load(true)
    }
    KcPage("搜索聊天记录", onBack) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                KcTextField(query, { query = it }, "搜索关键词", Modifier.fillMaxWidth())
            }
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                categories.forEach { (value, label) ->
                    Chip(label, category == value) { category = value }
                }
            }
            Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp).background(colors.border))
            // Order matters here. An error hides any results. The spinner text only appears while
            // nothing is listed yet, so results stay visible while later pages load.
            when {
                error != null -> StateText(error!!, danger = true, onRetry = { scope.launch { load(true) } })
                loading && results.isEmpty() -> StateText("正在搜索…")
                searched && results.isEmpty() -> StateText("没有找到相关的聊天记录")
                !searched -> StateText("输入关键词，或者选一个类型来找")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(results, key = { it.id }) { message ->
                        MessageResultRow(message, query) { onJump(message) }
                    }
                    // Composing this trailing item is what asks for the next page. The loading
                    // check keeps the same page from being requested again while one is on its
                    // way.
                    if (hasMore) item {
                        Box(Modifier.fillMaxWidth().padding(16.dp))
                        if (!loading) scope.launch { load(false) }
                    }
                }
            }
        }
    }
}

/**
 * The first value of each pair is sent as the category parameter, and the second is the chip
 * label. "all" is the value load treats as no filter.
 */
private val categories = listOf("all" to "全部", "text" to "文字", "image" to "图片", "sticker" to "表情", "voice" to "语音", "link" to "链接", "forward_bundle" to "聊天记录")

@Composable
fun MessageBrowsePage(title: String, emptyText: String, onBack: () -> Unit, onJump: (Message) -> Unit, load: suspend () -> List<Message>, graph: AppGraph? = null) {
    var items by remember { mutableStateOf<List<Message>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableStateOf(0) }
    BackHandler(onBack = onBack)
    // Clears the error before each attempt. The previous items stay on screen until a new list
    // arrives.
    LaunchedEffect(attempt) {
        error = null
        runCatching { load() }.onSuccess { items = it }.onFailure { error = it.userMessage() }
    }
    ReadOnlyMessageHost(graph) { actions ->
        KcPage(title, onBack) {
            when {
                error != null -> StateText(error!!, danger = true, onRetry = { attempt++ })
                items == null -> StateText("加载中…")
                items!!.isEmpty() -> StateText(emptyText)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(items!!, key = { it.id }) { item ->
                        MessageResultRow(item) { onJump(item) }
                    }
                }
            }
        }
    }
}

/**
 * Anything that is not an array yields an empty list. Entries are read the same two ways as in the
 * search results.
 */
fun parseMessagesLoose(element: JsonElement): List<Message> =
    element.asArr().orEmpty().mapNotNull { it.asObj()?.get("message")?.let(::decodeMessage) ?: decodeMessage(it) }

/**
 * Returns null for any decoding failure, so callers can drop bad entries with mapNotNull.
 */
private fun decodeMessage(value: JsonElement): Message? =
    runCatching { kcJson.decodeFromJsonElement(Message.serializer(), value) }.getOrNull()

/** 搜索页是否在加载。 */
internal fun chatSearchPageLoading(loading: MutableState<Boolean>): Boolean = loading.value

/** 搜索页当前的关键词。 */
internal fun chatSearchPageQuery(query: MutableState<String>): String = query.value

/**
 * 本会话内搜索一页（[reset] 从头搜，否则按 before_id 往后翻）。关键词为空且类型为「全部」时清空结果、不发请求。
 */
internal suspend fun chatSearchPageLoad(
    query: MutableState<String>,
    category: MutableState<String>,
    results: MutableState<List<Message>>,
    searched: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    controller: ChatController,
    nextBefore: MutableState<Long?>,
    hasMore: MutableState<Boolean?>,
    reset: Boolean,
) {
    // Reads query and category straight from the caller's holders, so results follow whatever the
    // caller last wrote there.
    val text = query.value.trim()
    if (text.isEmpty() && category.value == "all") {
        results.value = emptyList()
        searched.value = false
        return
    }
    loading.value = true
    error.value = null
    runCatching {
        val path = buildString {
            // Builds the same path as the page's own load: 20 per page, with q only when a keyword
            // is present.
            append("/conversations/${controller.conversationId}/messages/search?limit=20&category=${category.value}")
            if (text.isNotEmpty()) append("&q=${URLEncoder.encode(text, "UTF-8")}")
            if (!reset) nextBefore.value?.let { append("&before_id=$it") }
        }
        controller.graph.api.get(path)
    }.onSuccess { data ->
        val root = data.asObj()
        val items = (root?.a("items") ?: data.asArr())?.mapNotNull {
            it.asObj()?.get("message")?.let(::decodeMessage) ?: decodeMessage(it)
        }.orEmpty()
        // A reset replaces the list. Otherwise the new page is appended after the existing
        // results.
        results.value = if (reset) items else results.value + items
        hasMore.value = root?.b("has_more") ?: (items.size >= 20)
        // The same fallbacks apply here: a full page means more may follow, and the last item's id
        // becomes the cursor.
        nextBefore.value = root?.l("next_before_id") ?: items.lastOrNull()?.id
        searched.value = true
    }.onFailure { error.value = it.userMessage() }
    loading.value = false
}
