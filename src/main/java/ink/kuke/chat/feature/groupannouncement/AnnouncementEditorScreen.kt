/*
 * Renders the form for creating or editing a group announcement and sends it as a draft. In edit
 * mode a cached copy fills the form first. A background fetch then either replaces the form, if
 * the user has not changed it, or only becomes the new baseline for comparison. Picked images
 * appear as local slots at once, and each one uploads in its own coroutine; its server URL is
 * written back into the slot matching its key. A dirty flag, computed against that baseline (or
 * against an empty form when creating), drives the back-press guard and the discard dialog.
 * Submitting is blocked until the form is filled, the text is within bounds and no image is still
 * uploading.
 */
package ink.kuke.chat.feature.groupannouncement

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.PlusNote
import ink.kuke.chat.feature.groupplus.plusInk
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 图片格的自增 key
private var imageKeys = 0L

/**
 * 群公告创建 / 编辑页。
 *
 * 编辑（`announcementId > 0`）时先用 [AnnouncementHub.cached] 预填，再在后台拉取最新详情回填。
 * 有未发布的改动时离开会先弹确认框。
 */
@Composable
fun AnnouncementEditorScreen(graph: AppGraph, conversationId: Long, announcementId: Long) {
    val nav = LocalAppNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = plusInk()
    // Remembered per graph, so recompositions reuse one API object instead of building a new one
    // each frame.
    val api = remember(graph) { GroupAnnouncementApi(graph) }
    // Any id of zero or below means a new announcement. For example, 0 opens the create form and
    // 42 opens the edit form.
    val editing = announcementId > 0
    // 标题副文显示群名
    val conversation = graph.conversations.items
        .collectAsStateWithLifecycle().value
        .firstOrNull { it.id == conversationId }

    // 编辑时先用缓存预填
    val original = remember { mutableStateOf(if (editing) AnnouncementHub.cached(announcementId) else null) }
    // Set only when the fetch fails and there is no cached copy to show. Clearing it and bumping
    // loadTrigger starts the load again.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Its value is a key of the LaunchedEffect below, so each increment reruns the fetch.
    val loadTrigger = remember { mutableStateOf(0) }
    // 表单是否已铺好（创建 = 立即可用；编辑 = 拿到详情后填表）
    val prefilled = remember { mutableStateOf(false) }

    // Raw text as typed. Length checks elsewhere use the trimmed length, but this untrimmed value
    // is what gets submitted.
    val text = remember { mutableStateOf("") }
    // A snapshot list, so adding, removing or replacing a slot recomposes the grid. Its order is
    // the order of the submitted image URLs.
    val images = remember { mutableStateListOf<EditImage>() }
    val popup = remember { mutableStateOf(false) }
    val requireConfirm = remember { mutableStateOf(false) }
    // 高级设置：默认三开关（创建）/ 沿用原值（编辑）
    val pinned = remember { mutableStateOf(false) }
    val sendToNewMembers = remember { mutableStateOf(false) }
    val guideNickname = remember { mutableStateOf(false) }
    val advancedOpen = remember { mutableStateOf(false) }
    // 提交中
    val submitting = remember { mutableStateOf(false) }
    // While true, the KcConfirm at the end of this function is shown.
    val exitDialog = remember { mutableStateOf(false) }

    // Overwrites every form field from an announcement and marks the form as filled. Callers rely
    // on this to switch from the loading placeholder to the editor.
    fun applyTo(a: GroupAnnouncement) {
        text.value = a.content
        images.clear()
        // Each server image gets a fresh key from the file-level counter, so its key never
        // collides with slots already on screen. local is null, so the grid previews from the URL.
        images += a.images.map { img -> EditImage(++imageKeys, url = img.url, local = null) }
        popup.value = a.popup
        requireConfirm.value = a.requireConfirm
        pinned.value = a.pinned
        sendToNewMembers.value = a.sendToNewMembers
        guideNickname.value = a.guideNickname
        // 高级设置里有开着的项就默认展开
        advancedOpen.value = a.pinned || a.sendToNewMembers || a.guideNickname
        // From here on the dirty check is active and the submit button can enable.
        prefilled.value = true
    }

    // 编辑：缓存先铺，后台拉最新详情。表单已铺好且用户改过时不覆盖表单，只更新比对基准；
    // 拉取失败且没有缓存时显示 loadError（可重试）。
    LaunchedEffect(announcementId, loadTrigger.value) {
        // Create mode has nothing to load. The form is usable immediately, and the effect ends.
        if (!editing) {
            prefilled.value = true
            return@LaunchedEffect
        }
        // The cache fills the form only on the first run. A retry or rerun leaves an
        // already-filled form alone.
        original.value?.let { if (!prefilled.value) applyTo(it) }
        // The fetch runs in the effect's coroutine. A change of announcementId or loadTrigger
        // cancels it and starts a new one.
        runCatching { api.get(conversationId, announcementId) }
            .onSuccess { fresh ->
                if (!prefilled.value || !dirtyAgainst(original.value, text.value, images, popup.value,
                        requireConfirm.value, pinned.value, sendToNewMembers.value, guideNickname.value)
                ) {
                    // For example, if the cache filled the form and the user then edited the text,
                    // dirtyAgainst returns true and the fresh copy is not applied. If the form was
                    // untouched, the fresh copy replaces it.
                    applyTo(fresh)
                }
                // The baseline is updated on every success. From then on, later dirty checks
                // compare the form with the server version rather than the cache.
                original.value = fresh
            }
            .onFailure { e ->
                if (original.value == null) loadError.value = userMessage(e)
            }
    }

    // 是否有未发布的改动：编辑比对原公告，创建看是否填了任何内容
    val dirty = prefilled.value && if (editing) {
        // Gated on prefilled, so a form that is still loading never counts as changed and never
        // triggers the exit dialog.
        dirtyAgainst(original.value, text.value, images, popup.value, requireConfirm.value,
            pinned.value, sendToNewMembers.value, guideNickname.value)
    } else {
        // In create mode, any non-blank text, any image or any switch turned on counts as unsaved
        // work. Whitespace-only text does not.
        text.value.isNotBlank() || images.isNotEmpty() || popup.value || requireConfirm.value ||
            pinned.value || sendToNewMembers.value || guideNickname.value
    }
    // Used by the top-bar back button. While a submit is running it leaves directly, without
    // asking.
    val leave = {
        if (dirty && !submitting.value) {
            exitDialog.value = true
        } else {
            nav.back()
        }
    }

    // Counted after trimming, so "  hi " counts as 2. Typing already cuts the raw text at the
    // maximum, so an over-limit count can only come from loaded content.
    val trimmed = text.value.trim().length
    val stillUploading = images.any { it.uploading }
    // The submit button and submit() share this one condition. Empty text, over-long text, a
    // pending upload or a running submit each disable it.
    val disabled = !prefilled.value || trimmed < 1 || trimmed > ANNOUNCEMENT_MAX_LENGTH ||
        stillUploading || submitting.value
    // Matches the condition inside leave, so the system back button and the toolbar back button
    // behave the same way.
    val blockExit = dirty && !submitting.value

    // 有未发布的改动时，系统返回先弹确认框
    BackHandler(enabled = blockExit) { exitDialog.value = true }

    // 图片多选（Photo Picker）
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ANNOUNCEMENT_MAX_IMAGES),
    ) { uris: List<Uri> ->
        val room = ANNOUNCEMENT_MAX_IMAGES - images.size
        // Room is measured before the new slots are added. With 7 images and a limit of 9, picking
        // 4 gives room 2: a toast is shown and only the first 2 are kept.
        if (uris.size > room) toast(context, "最多 9 张图片")
        // coerceAtLeast stops take() from getting a negative count, which would throw, when loaded
        // content already exceeds the limit.
        uris.take(room.coerceAtLeast(0)).forEach { uri ->
            val img = EditImage(key = ++imageKeys, url = null, local = uri)
            // The slot is added before its upload starts, so the preview shows at once from the
            // local URI.
            images += img
            // 每张图各自读取并上传，成功后回填 url；失败则移除该格并提示
            scope.launch {
                // Reading, preparing and uploading are all inside runCatching. Any failure removes
                // this slot and shows a toast instead of crashing.
                val url = runCatching {
                    val resolver = context.contentResolver
                    // The stream is read on the IO dispatcher. A null stream becomes an error,
                    // which goes down the failure path.
                    val bytes = withContext(Dispatchers.IO) {
                        resolver.openInputStream(uri)?.use { it.readBytes() }
                    } ?: error("读取图片失败")
                    // Falls back to image/jpeg when the resolver reports no type.
                    val mime = resolver.getType(uri) ?: "image/jpeg"
                    // The name is prefixed with the slot key, so two picks with the same last path
                    // segment still differ; for example, "12-photo.jpg".
                    val input = graph.uploads.prepare(bytes, mime, "${img.key}-${uri.lastPathSegment ?: "image"}")
                    graph.uploads.uploadFile("announcement", input).url
                }.onFailure { e ->
                    images.removeAll { it.key == img.key }
                    toast(context, userMessage(e))
                }.getOrNull() ?: return@launch
                // 按 key 找到当前槽位（期间可能被删）
                val i = images.indexOfFirst { it.key == img.key }
                // The slot is replaced with a copy that carries the URL and keeps the local URI,
                // so the preview does not reload. If the user removed the slot during the upload,
                // i is -1 and the URL is dropped.
                if (i >= 0) images[i] = EditImage(img.key, url, img.local)
            }
        }
    }

    // Returns at once under the same condition that disables the button, which also covers calls
    // made while a submit is running.
    fun submit() {
        if (disabled) return
        submitting.value = true
        // mapNotNull drops slots that have no server URL, so only uploaded images are sent.
        val draft = AnnouncementDraft(
            text.value, images.mapNotNull { it.url }, pinned.value, popup.value,
            requireConfirm.value, sendToNewMembers.value, guideNickname.value,
        )
        scope.launch {
            runCatching {
                // The API call chosen depends on the mode: an id above zero updates the existing
                // announcement, and any other id creates a new one.
                if (editing) api.update(conversationId, announcementId, draft) else api.create(conversationId, draft)
            }.onSuccess {
                graph.conversations.refreshSoon(0L)
                toast(context, if (editing) "公告已更新" else "公告已发布")
                // The screen leaves only on success. On failure the form stays filled so the user
                // can try again.
                nav.back()
            }.onFailure { e ->
                toast(context, userMessage(e))
            }
            // Reset after either outcome, which re-enables the button after a failure.
            submitting.value = false
        }
    }

    KcPage(
        title = if (editing) "编辑公告" else "发布公告",
        onBack = leave,
        subtitle = conversation?.name(),
        actions = {
            TextButton(onClick = { submit() }, enabled = !disabled) {
                Text(if (editing) "保存" else "发布")
            }
        },
    ) {
        Box(modifier = Modifier.fillMaxSize().background(KcTheme.colors.panel)) {
            // The placeholder appears only in edit mode before the form is filled. Create mode
            // goes straight to the editor.
            if (editing && !prefilled.value) {
                // 编辑预填拉取中 / 失败（缓存也没有）
                val err = loadError.value
                if (err != null) {
                    // Retry clears the error first, so the loading text shows while the effect
                    // reruns.
                    StateText(err, danger = true, onRetry = { loadError.value = null; loadTrigger.value++ })
                } else {
                    StateText("加载中…")
                }
            } else {
                val note = if (editing) "改了正文、图片或选项会在群聊里发一张「公告已更新」卡片（只改置顶不发）；成员已有的确认记录保留" else
                    "发布后会在群聊里发一张公告卡片"
                Column(
                    modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
                ) {
                    // 正文输入区
                    Box(modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp).padding(start = 20.dp, top = 18.dp, end = 20.dp)) {
                        val base = TextStyle(color = p.ink, fontSize = 16.sp, lineHeight = 25.sp)
                        // The hint is drawn in the same Box beneath the field and only while the
                        // text is empty.
                        if (text.value.isEmpty()) {
                            Text("输入公告内容，群成员都能看到", style = base.copy(color = p.faint))
                        }
                        // onValueChange cuts input at the maximum length. A paste longer than the
                        // limit keeps only its leading characters.
                        BasicTextField(
                            value = text.value,
                            onValueChange = { text.value = if (it.length > ANNOUNCEMENT_MAX_LENGTH) it.take(ANNOUNCEMENT_MAX_LENGTH) else it },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                            textStyle = base, cursorBrush = SolidColor(p.ink),
                        )
                    }
                    // 字数计
                    Text(
                        text = "$trimmed/600",
                        color = if (trimmed > ANNOUNCEMENT_MAX_LENGTH) KcTheme.colors.danger else p.faint,
                        fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.End).padding(top = 4.dp, end = 20.dp),
                    )
                    // 图片点阵区
                    ImagePickerGrid(
                        images = images,
                        onAdd = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        onRemove = { key -> images.removeAll { it.key == key } },
                        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 18.dp),
                    )
                    // 分组色带
                    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).height(8.dp).background(p.wash))
                    // 开关区
                    AnnSwitchRow("使用弹窗展示", "群成员进入群聊时弹出这条公告", popup.value) { popup.value = it }
                    AnnDivider()
                    AnnSwitchRow("需群成员确认收到", "成员要点「确认收到」，你可以查看谁确认了", requireConfirm.value) { requireConfirm.value = it }
                    AnnDivider()
                    // 高级设置：点击展开 / 收起
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { advancedOpen.value = !advancedOpen.value }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "高级设置", color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.W500, modifier = Modifier.weight(1f))
                        // The chevron points up while the advanced section is open.
                        KcIcon(if (advancedOpen.value) KcIcons.chevronUp else KcIcons.chevronDown, tint = p.faint, size = 18.dp)
                    }
                    // Collapsing the section only hides these switches. Their values are kept and
                    // still submitted.
                    if (advancedOpen.value) {
                        AnnSwitchRow("设为置顶", "置顶的公告排在列表最前面", pinned.value) { pinned.value = it }
                        AnnDivider()
                        AnnSwitchRow("发送给新成员", "新成员入群后会弹出这条公告。全群只能有一条，开启后会取消其它公告的这一项", sendToNewMembers.value) { sendToNewMembers.value = it }
                        AnnDivider()
                        AnnSwitchRow("引导群成员修改群昵称", "公告底部显示「修改群昵称」按钮", guideNickname.value) { guideNickname.value = it }
                    }
                    PlusNote(
                        note,
                        modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 24.dp),
                    )
                    // An empty box that adds bottom space for the navigation bar, so the last note
                    // is not hidden behind it.
                    Box(modifier = Modifier.navigationBarsPadding())
                }
            }
        }
    }

    // 放弃编辑二次确认（继续编辑 = 关闭）
    if (exitDialog.value) {
        // Confirm leaves without saving anything. Dismiss only closes the dialog and keeps the
        // form.
        KcConfirm(
            title = if (editing) "放弃修改？" else "放弃发布？",
            text = "刚才填写的内容不会保存。",
            confirmLabel = "放弃", danger = true,
            onConfirm = { exitDialog.value = false; nav.back() },
            onDismiss = { exitDialog.value = false },
        )
    }
}

/** 表单内容与 [source] 是否不同；没有 [source] 时视为未改动。 */
private fun dirtyAgainst(
    source: GroupAnnouncement?,
    text: String,
    images: List<EditImage>,
    popup: Boolean,
    requireConfirm: Boolean,
    pinned: Boolean,
    sendToNew: Boolean,
    guideNickname: Boolean,
): Boolean {
    // With no baseline, the form counts as unchanged. In edit mode the form cannot be filled
    // before a baseline exists.
    if (source == null) return false
    // URL lists are compared in order. A reordered image, a removed image or a new slot whose URL
    // is still null all count as a change.
    return text != source.content ||
        images.map { it.url } != source.images.map { it.url } ||
        popup != source.popup ||
        requireConfirm != source.requireConfirm ||
        pinned != source.pinned ||
        sendToNew != source.sendToNewMembers ||
        guideNickname != source.guideNickname
}

/** 图片网格：每行 4 格，未满 9 张时末尾留一个「添加」格。 */
@Composable
private fun ImagePickerGrid(
    images: List<EditImage>,
    onAdd: () -> Unit,
    onRemove: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = plusInk()
    // The constraints give maxWidth, which is used to size square cells.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val gap = 8.dp
        // Four cells and three gaps fill the width exactly. For example, a width of 360dp gives
        // (360 − 24) / 4 = 84dp per cell.
        val cell = (maxWidth - gap * 3) / 4
        // 末尾留一个「添加」格（未满 9 张）
        val slots = images + if (images.size < 9) listOf<EditImage?>(null) else emptyList()
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Rows of four. For example, 5 images plus the add slot make a row of 4 and a row of
            // 2.
            slots.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { slot ->
                        if (slot == null) {
                            Column(
                                modifier = Modifier.size(cell).clip(RoundedCornerShape(12.dp))
                                    .border(1.dp, p.lineStrong, shape = RoundedCornerShape(12.dp))
                                    .clickable(onClick = onAdd),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                KcIcon(KcIcons.imagePlus, tint = p.sub, size = 22.dp)
                                // The count shown is the number of slots, including those still
                                // uploading.
                                Text(text = "${images.size}/9", color = p.faint, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                            }
                        } else {
                            // The delete button removes a slot by key through onRemove. If its
                            // upload is still running, the result finds no slot and is dropped.
                            Box(modifier = Modifier.size(cell).clip(RoundedCornerShape(12.dp)).background(p.wash)) {
                                // 本地图用 URI 预览，否则用服务端地址
                                val model = slot.local ?: Endpoints.absolute(slot.url)
                                AsyncImage(model = model, contentDescription = null, modifier = Modifier.size(cell), contentScale = ContentScale.Crop)
                                // A dark overlay with a label covers the cell until the slot stops
                                // reporting that it is uploading.
                                if (slot.uploading) {
                                    Box(modifier = Modifier.size(cell).background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                                        Text(text = "上传中", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.W600)
                                    }
                                }
                                // 右上角删除按钮
                                Box(
                                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
                                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f))
                                        .clickable { onRemove(slot.key) },
                                    contentAlignment = Alignment.Center,
                                ) { KcIcon(KcIcons.close, contentDescription = "去掉这张", tint = Color.White, size = 12.dp) }
                            }
                        }
                    }
                }
            }
        }
    }
}
