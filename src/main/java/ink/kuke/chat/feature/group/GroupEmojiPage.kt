/*
 * Shows a group's emojis and lets managers add them from the photo picker or from favorites,
 * rename, delete and reorder them. GroupEmojiPage reads the list from the GroupEmojis cache and
 * keeps the sorting, busy and dialog state that it passes to GroupEmojiPageBody and the sheets;
 * the EmojiDialog variant in dialog decides which sheet or confirm is shown. Each change goes
 * through runEmojiTask, which holds busy, closes the dialog on success and leaves it open on
 * failure. BatchEmojiSheet checks the names, then uploads local images and creates emojis one by
 * one, remembering which indexes are done so a retry skips them.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.BitmapFactoryDecoder
import coil.request.ImageRequest
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.FavoriteStickers
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 群表情页：浏览本群表情；管理员从相册或收藏添加、重命名、删除和排序。 */
@Composable
internal fun GroupEmojiPage(graph: AppGraph, conversationId: Long, canManage: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = KcTheme.colors
    // Read from the state map, so loads, edits and realtime refreshes redraw the page.
    val list = GroupEmojis.cached(conversationId)
    // The cached list is null before the first load; the page then shows no emojis.
    val emojis = list.orEmpty()
    val sorting = remember { mutableStateOf(false) }
    // Shared by every change; runEmojiTask refuses to start while it is set.
    val busy = remember { mutableStateOf(false) }
    val dialog = remember { mutableStateOf<EmojiDialog?>(null) }
    // Loads once per conversation; a failure only shows a toast.
    LaunchedEffect(conversationId) {
        runCatching { GroupEmojis.load(graph, conversationId) }.onFailure { toast(context, it.userMessage()) }
    }
    // Passes each realtime event to a GroupEmojiRefresher for this conversation; the collection
    // stops when the conversation changes or the page leaves.
    LaunchedEffect(conversationId) { graph.realtime.events.collect(GroupEmojiRefresher(conversationId, this, graph)) }
    // The picker allows at most GroupEmojis.PICK_MAX images per pick.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(GroupEmojis.PICK_MAX)) { uris ->
        val room = GroupEmojis.MAX - emojis.size
        if (uris.size > room) toast(context, "最多还能添加 $room 个")
        val drafts = uris.take(room.coerceAtLeast(0)).mapIndexed { i, uri -> EmojiDraft("$i:$uri", uri, null, "") }
        // The batch sheet opens only when at least one draft remains.
        if (drafts.isNotEmpty()) dialog.value = EmojiDialog.Batch(drafts)
    }
    val body = GroupEmojiPageBody(
        emojis, scope, graph, conversationId, context, sorting, busy, canManage,
        emojis.size >= GroupEmojis.MAX, KcTheme.type, colors, list, pick, dialog,
    )
    KcPage("群表情", onBack) { body() }

    // dialog.value alone decides what is shown over the page; null shows nothing.
    when (val current = dialog.value) {
        null -> Unit
        // A favorite becomes a one-draft batch carrying its URL and no local file, so the batch
        // skips the upload for it.
        EmojiDialog.Favorites -> FavoritePickSheet(graph, { dialog.value = null }) { url ->
            dialog.value = EmojiDialog.Batch(listOf(EmojiDraft(url, null, url, "")))
        }
        is EmojiDialog.Actions -> KcSheet({ dialog.value = null }, current.emoji.name.ifBlank { "表情" }) {
            // Each action replaces the action sheet with its own dialog instead of stacking one on
            // top.
            SheetRow("重命名", { dialog.value = EmojiDialog.Rename(current.emoji) }, KcIcons.edit)
            SheetRow("删除", { dialog.value = EmojiDialog.Delete(current.emoji) }, KcIcons.trash, danger = true)
        }
        is EmojiDialog.Rename -> {
            // Keyed to this Rename value, so every rename starts from the emoji's current name.
            val text = remember(current) { mutableStateOf(current.emoji.name) }
            val content = remember(current) { EmojiSheetContent(text, context, current, emojis, scope, graph, conversationId, busy, dialog) }
            KcSheet({ dialog.value = null }, "重命名表情") { Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) { content(this) } }
        }
        is EmojiDialog.Delete -> KcConfirm(
            "删除表情",
            "确定删除「${current.emoji.name}」吗？",
            "删除",
            danger = true,
            onConfirm = { runEmojiTask(scope, busy, context, dialog, { deleteEmoji(graph, conversationId, current) }, "已删除") },
            onDismiss = { dialog.value = null },
        )
        is EmojiDialog.Batch -> BatchEmojiSheet(graph, conversationId, current, emojis, scope, busy, context, dialog)
    }
}

/**
 * Runs one emoji change with [busy] held: on success the dialog closes and [doneText] is shown, on
 * failure the error is shown and the dialog stays open for another try.
 */
internal fun runEmojiTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    dialog: MutableState<EmojiDialog?>,
    task: suspend () -> Unit,
    doneText: String,
) {
    // A second tap while a task runs is dropped, so two changes never run at once from this page.
    if (busy.value) return
    busy.value = true
    scope.launch {
        runCatching { task() }
            .onSuccess { dialog.value = null; toast(context, doneText) }
            .onFailure { toast(context, it.userMessage()) }
        // Released after success or failure alike, re-enabling the buttons.
        busy.value = false
    }
}

/** 批量添加：每张图起一个名字，本地图先上传，再逐个建表情。名字不能为空、不能互相重复或与已有的重复。 */
@Composable
private fun BatchEmojiSheet(
    graph: AppGraph,
    conversationId: Long,
    batch: EmojiDialog.Batch,
    emojis: List<GroupEmoji>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    dialog: MutableState<EmojiDialog?>,
) {
    val colors = KcTheme.colors
    // One editable name per draft, reset when a new batch opens.
    val names = remember(batch) { batch.drafts.map { it.name }.toMutableStateList() }
    // Indexes already created in this batch; a plain set, since it is only read on the next tap,
    // and it survives a failed run so the retry does not create them twice.
    val created = remember(batch) { mutableSetOf<Int>() }
    KcSheet({ if (!busy.value) dialog.value = null }, "添加表情") {
        LazyColumn(Modifier.heightIn(max = 380.dp).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(batch.drafts.size) { index -> BatchEmojiSheetItem(index, batch.drafts, colors, names) }
        }
        KcButton(
            if (busy.value) "添加中…" else "添加 ${batch.drafts.size} 个",
            {
                // Names are cleaned with GroupEmojis.cleanName before every check and before
                // creating.
                val clean = names.map { GroupEmojis.cleanName(it) }
                val taken = emojis.map { it.name }.toSet()
                // Drafts already created are left out of the clash check, since the group's list
                // may now hold their names.
                val pending = clean.filterIndexed { i, _ -> i !in created }
                // Duplicates among this batch's names: 猫, 狗, 猫 gives {猫}.
                val repeated = EmojiNameGrouping(clean).eachCount().filterValues { it > 1 }.keys
                // Checks run in order (empty name, repeat within the batch, clash with the group)
                // and only the first failing one is reported.
                when {
                    clean.any { it.isEmpty() } -> toast(context, "每个表情都要起名字")
                    repeated.isNotEmpty() -> toast(context, "名字重复了：${repeated.first()}")
                    pending.any { it in taken } -> toast(context, "这个群里已经有同名的表情：${pending.first { it in taken }}")
                    else -> runEmojiTask(scope, busy, context, dialog, {
                        // Drafts go one at a time; if draft 3 fails, drafts 0 to 2 are already in
                        // created and the next tap resumes at 3.
                        batch.drafts.forEachIndexed { i, draft ->
                            if (i in created) return@forEachIndexed
                            // A remote URL is used as it is; a local image is uploaded first; a
                            // draft with neither is skipped and not marked as created.
                            val url = draft.imageUrl ?: GroupEmojis.uploadLocal(graph, context, draft.localUri ?: return@forEachIndexed)
                            GroupEmojis.create(graph, conversationId, clean[i], url)
                            created.add(i)
                        }
                    }, "已添加")
                }
            },
            Modifier.fillMaxWidth().padding(20.dp),
            enabled = !busy.value,
        )
    }
}

/** 从我收藏的表情里挑一张。 */
@Composable
private fun FavoritePickSheet(graph: AppGraph, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    val colors = KcTheme.colors
    val error = remember { mutableStateOf<String?>(null) }
    // Loads favorites once per sheet; failure is kept to show in place of the grid.
    LaunchedEffect(Unit) { runCatching { FavoriteStickers.load(graph) }.onFailure { error.value = it.userMessage() } }
    // null until favorites have loaded, which shows the loading text or the error.
    val urls = FavoriteStickers.items?.map { it.url }
    KcSheet(onDismiss, "从收藏添加") {
        Box(Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 420.dp)) {
            when {
                urls == null -> StateText(error.value ?: "加载中…", danger = error.value != null)
                urls.isEmpty() -> StateText("还没有收藏的表情")
                else -> LazyVerticalGrid(GridCells.Fixed(4), Modifier.padding(horizontal = 12.dp)) {
                    items(urls.size) { index -> FavoritePickSheetItem(index, urls, colors, onPick) }
                }
            }
        }
    }
}

/**
 * One emoji tile. A tap runs [onClick], or [onEdit] when there is none; a long press runs [onEdit],
 * or [onDelete]. [animate] false shows only the first frame of an animated image.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun EmojiCell(
    emoji: GroupEmoji,
    animate: Boolean = false,
    canEdit: Boolean = false,
    onClick: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    val colors = KcTheme.colors
    val context = LocalContext.current
    // Rebuilt only when the URL or animate changes; with animate false, BitmapFactoryDecoder
    // decodes a still bitmap.
    val request = remember(emoji.url, animate) {
        ImageRequest.Builder(context).data(Endpoints.absolute(emoji.url))
            .apply { if (!animate) decoderFactory(BitmapFactoryDecoder.Factory()) }
            .build()
    }
    // Tap runs onClick, else onEdit; long press runs onEdit, else onDelete; with all null the cell
    // does nothing.
    Column(
        Modifier.padding(4.dp).clip(RoundedCornerShape(10.dp))
            .combinedClickable(onClick = { (onClick ?: onEdit)?.invoke() }, onLongClick = onEdit ?: onDelete),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted)) {
            AsyncImage(request, emoji.name, Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
            // The edit badge needs both canEdit and onEdit; the delete badge shows whenever
            // onDelete is given.
            if (canEdit && onEdit != null) {
                Box(Modifier.align(Alignment.TopEnd).padding(2.dp).clickable(onClick = onEdit)) { KcIcon(KcIcons.edit, colors.muted, size = 14.dp) }
            }
            if (onDelete != null) {
                Box(Modifier.align(Alignment.TopStart).padding(2.dp).clickable(onClick = onDelete)) { KcIcon(KcIcons.close, colors.danger, size = 14.dp) }
            }
        }
        Text(emoji.name, color = colors.muted, style = KcTheme.type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 添加格：图标加文字，不可用时压暗。 */
@Composable
internal fun AddTile(icon: ImageVector, text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = KcTheme.colors
    // When disabled the tile ignores taps and is drawn at 40% opacity.
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(colors.panelMuted)
            .clickable(enabled = enabled, onClick = onClick).alpha(if (enabled) 1f else 0.4f).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        KcIcon(icon, colors.text, size = 22.dp)
        Text(text, color = colors.text, style = KcTheme.type.caption, modifier = Modifier.padding(top = 4.dp))
    }
}

/** 排序：上移 / 下移调整顺序，保存时交出新的 id 顺序。 */
@Composable
internal fun EmojiSortList(emojis: List<GroupEmoji>, busy: Boolean, onCancel: () -> Unit, onSave: (List<Long>) -> Unit) {
    val colors = KcTheme.colors
    // A local copy keyed to emojis; a new list from the cache throws away any unsaved order.
    val order = remember(emojis) { mutableStateListOf<GroupEmoji>().apply { addAll(emojis) } }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(order, key = { _, e -> e.id }) { index, e ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(Endpoints.absolute(e.url), e.name, Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(colors.panelMuted), contentScale = ContentScale.Fit)
                    Text(e.name, color = colors.text, style = KcTheme.type.rowTitle, maxLines = 1, modifier = Modifier.weight(1f).padding(start = 12.dp))
                    // removeAt hands back the moved emoji, reinserted one place up: for a, b, c a
                    // tap on c's up arrow gives a, c, b.
                    Box(Modifier.clickable(enabled = !busy && index > 0) { order.add(index - 1, order.removeAt(index)) }.padding(8.dp)) {
                        KcIcon(KcIcons.chevronUp, if (index > 0) colors.text else colors.subtle, size = 20.dp)
                    }
                    // The last emoji has no down move; lastIndex bounds it.
                    Box(Modifier.clickable(enabled = !busy && index < order.lastIndex) { order.add(index + 1, order.removeAt(index)) }.padding(8.dp)) {
                        KcIcon(KcIcons.chevronDown, if (index < order.lastIndex) colors.text else colors.subtle, size = 20.dp)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            KcButton("取消", onCancel, Modifier.weight(1f), enabled = !busy, filled = false)
            // Hands over only the ids, in the order now on screen.
            KcButton(if (busy) "保存中…" else "保存排序", { onSave(order.map { it.id }) }, Modifier.weight(1f), enabled = !busy)
        }
    }
}
