/*
 * Builds the team-up card editor screen and submits the card to the server. TeamupEditorScreen
 * seeds remembered state from the optional existing profile. It strips work links out of the intro
 * for editing and rebuilds them as work cards whose previews load through fetchPreview. Picked
 * images and the cover become StagedImage entries that upload fills in the background with a url
 * or an error. saveTeamupEditor rejoins the intro with the surviving work links, builds a JSON
 * body from all of that state and PUTs it to /teamup/profiles/me, while the canSave and close
 * gates read the same uploading, loading and saving flags.
 */
package ink.kuke.chat.feature.teamup

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.feed.CcwCreation
import ink.kuke.chat.feature.feed.PostsApi
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import java.net.URLEncoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Caps on work cards, skills and gallery images; MAX_IMAGES also sizes the multi-picker request,
 * and MAX_SKILLS appears in the skills label.
 */
private const val MAX_WORKS = 6
private const val MAX_SKILLS = 8
private const val MAX_IMAGES = 9

/**
 * Limits shown in the field counters; CONTACT_MAX is also enforced by truncating input in the
 * contact box.
 */
private const val HEADLINE_MAX = 120
private const val INTRO_MAX = 2000
private const val CONTACT_MAX = 200

/**
 * 组队名片编辑页：招募标题、专长、想找的队友、介绍、封面与配图、共创代表作（CCW 链接）和联系备注。
 */
@Composable
fun TeamupEditorScreen(
    graph: AppGraph,
    profile: TeamupProfile?,
    onClose: () -> Unit,
    onSaved: (TeamupProfile) -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so every upload on this screen goes through one PostsApi built on graph.api.
    val api = remember { PostsApi(graph.api) }

    // The state object is kept, not just its value, because HeadlineFieldContent and the save path
    // both take it; headline is the read view for the counter and canSave.
    val headlineState = remember { mutableStateOf(profile?.headline.orEmpty()) }
    val headline by headlineState
    // 加载时剥掉介绍里的 CCW 链接（它们作为共创代表作卡片单独展示），不让 URL 露在正文里。
    val introState = remember { mutableStateOf(stripCcwLinks(profile?.intro.orEmpty())) }
    val intro by introState
    // The profile's skills and looking-for entries are copied into snapshot lists, so edits never
    // write into the profile's own lists and every add or remove triggers recomposition.
    val skills = remember { mutableStateListOf<SkillItem>().apply { addAll(profile?.skills.orEmpty()) } }
    val lookingFor = remember { mutableStateListOf<String>().apply { addAll(profile?.lookingFor.orEmpty()) } }
    val contactNote = remember { mutableStateOf(profile?.contactNote.orEmpty()) }

    // 已上传的老图直接回显 url，不需要重新上传。
    val images = remember {
        mutableStateListOf<StagedImage>().apply {
            // Existing images get ids like existing-0 and existing-1 with a null uri and the url
            // already set, so save sends them in image_urls without another upload.
            profile?.imageUrls?.forEachIndexed { i, url -> add(StagedImage("existing-$i", null, url)) }
        }
    }
    val background = remember {
        mutableStateOf<StagedImage?>(profile?.backgroundUrl?.let { StagedImage("existing-bg", null, it) })
    }

    // 共创代表作：从介绍里回显已有 CCW 链接，单独管理成卡片。
    val works = remember { mutableStateListOf<WorkItem>() }
    val workInput = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // Runs once per profile id, not on every recomposition. It rebuilds the work cards from the
    // untouched intro, while the intro field at the top holds the stripped copy. An effect, so the
    // cards and their preview fetches start once the editor's composition is applied.
    LaunchedEffect(profile?.id) {
        // Capped at MAX_WORKS refs; each card joins works before its preview fetch is launched, so
        // the fetch result lands on an item the list already holds.
        val refs = extractCcwRefs(profile?.intro.orEmpty(), MAX_WORKS)
        refs.forEach { ref ->
            val item = WorkItem(ref)
            works.add(item)
            fetchPreview(scope, graph, item)
        }
    }

    val multiPick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_IMAGES),
    ) { uris ->
        val room = (MAX_IMAGES - images.size).coerceAtLeast(0)
        uris.take(room).forEach { uri ->
            val staged = StagedImage("staged-${System.nanoTime()}", uri, null)
            images.add(staged)
            // If the tile is removed before the upload finishes, the result is still written to
            // this object, but it is no longer in images, so save ignores it.
            upload(scope, api, context, staged, uri)
        }
    }
    val bgPick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            val staged = StagedImage("bg-${System.nanoTime()}", uri, null)
            // A new cover replaces the old StagedImage outright; an earlier cover upload that is
            // still running only updates the discarded object.
            background.value = staged
            upload(scope, api, context, staged, uri)
        }
    }

    // A failed upload ends with uploading false and url null, so it does not block saving; it is
    // simply left out of the body. Any pending upload or unresolved preview keeps Save disabled.
    val anyUploading = images.any { it.uploading } || (background.value?.uploading == true)
    val worksResolving = works.any { it.loading }
    val canSave = headline.isNotBlank() && !saving.value && !anyUploading && !worksResolving
    val title = if (profile == null) "发布组队名片" else "编辑组队名片"
    // Reads saving.value at call time, so back or close is ignored while a save request is in
    // flight; the lambda is rebuilt only when onClose changes.
    val close = remember(onClose) { { if (!saving.value) onClose() } }

    // The actions slot receives the whole editor state, plus canSave and anyUploading, through
    // SaveActionLabel.
    KcPage(
        title = title,
        onBack = close,
        actions = {
            with(
                SaveActionLabel(
                    t, canSave, c, anyUploading, scope, profile, graph, onSaved, saving, headlineState,
                    saveError, works, introState, skills, lookingFor, images, background, contactNote,
                ),
            ) { Content() }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // —— 一句话招募（headline）——
            Field("一句话招募", counter = "${headline.length}/$HEADLINE_MAX") {
                HeadlineFieldContent(headlineState).Content()
            }

            // —— 我擅长 / 想找的队友 ——
            Field("我擅长（最多 $MAX_SKILLS 项，选中后可改熟练度）") {
                SkillLevelsContent(skills, t, c).Content()
            }
            Field("想找的队友") {
                LookingForFlow(lookingFor)()
            }

            // —— 个人介绍（自由文本；共创代表作链接作为卡片追加，不混在文字里）——
            Field("个人介绍", counter = "${intro.length}/$INTRO_MAX") {
                IntroField(introState)()
            }

            // —— 封面背景 ——
            Field("封面背景") {
                BackgroundPicker(bgPick, c, background, t)()
            }

            // —— 作品配图 ——
            Field("作品配图", counter = "${images.size}/$MAX_IMAGES") {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    maxItemsInEachRow = 4,
                ) {
                    // Tiles have no tap action of their own; only the remove dot changes the list.
                    images.forEach { staged ->
                        UploadTile(modifier = Modifier.size(68.dp), staged = staged,
                            onClick = {}, onRemove = { images.remove(staged) })
                    }
                    // The add tile disappears once 9 images are staged, so the picker cannot be
                    // opened with zero room.
                    if (images.size < MAX_IMAGES) {
                        AddTile(modifier = Modifier.size(68.dp)) {
                            // Limits the picker to still images.
                            multiPick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    }
                }
            }

            // —— 共创代表作（CCW 链接）——
            Field(
                "共创代表作（CCW 作品链接，最多 $MAX_WORKS 个）",
                counter = "${works.size}/$MAX_WORKS",
            ) {
                WorkRows(works, workInput, saveError, c, t, scope, graph)
                if (works.isEmpty()) {
                    Text("添加 CCW 作品链接，它会以可点击的作品卡片展示在你的名片上（可点击跳转 CCW）。",
                        color = c.subtle, style = t.secondary)
                }
            }

            // —— 联系方式备注（可选）——
            Field("联系备注（可选）", counter = "${contactNote.value.length}/$CONTACT_MAX") {
                // Input past the limit is cut, so pasting 250 characters keeps the first 200.
                TextBox(contactNote.value, { contactNote.value = it.take(CONTACT_MAX) },
                    "你希望收到什么样的联系方式、什么时候方便沟通等", minHeight = 52)
            }

            // 审核提示
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // fillMaxHeight works here because the Row is sized at IntrinsicSize.Min, so the
                // accent bar stretches to the height of the wrapped text beside it.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(c.accent),
                )
                Text(
                    "名片提交后会先进入审核，通过后才会出现在组队广场。",
                    modifier = Modifier.padding(start = 10.dp),
                    color = c.muted,
                    style = t.secondary,
                )
            }

            // Shows the last validation or request error from saving; WorkRows also receives
            // saveError.
            saveError.value?.let { Text(it, color = c.danger, style = t.secondary) }
        }
    }
}

// —— 字段组：小标题 + 可选右侧计数 + 内容 ——

@Composable
private fun Field(label: String, counter: String? = null, content: @Composable () -> Unit) {
    val c = KcTheme.colors
    Column {
        // The label's weight pushes the optional counter to the right edge.
        Row(modifier = Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = c.subtle, style = KcTheme.type.group, modifier = Modifier.weight(1f))
            counter?.let { Text(it, color = c.subtle, style = KcTheme.type.caption) }
        }
        content()
    }
}

// —— 文本框：内容为空时显示占位文字 ——

@Composable
internal fun TextBox(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    minHeight: Int,
) {
    val c = KcTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.panel)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn under the text field in the same Box and only while the value
        // is empty, so it never overlaps typed text.
        if (value.isEmpty()) {
            Text(placeholder, color = c.subtle, style = KcTheme.type.body)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = KcTheme.type.body.copy(color = c.text),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = KcTheme.colors
    // Selection swaps both the text colour and the background fill, so a selected chip stays
    // readable.
    Text(
        text = label,
        style = KcTheme.type.secondary,
        color = if (selected) c.onFill else c.text,
        modifier = Modifier
            .tap(scale = 0.95f, onClick = onClick)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) c.fill else c.panel)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
internal fun UploadOverlay(staged: StagedImage) {
    // Uploading takes precedence over an error; when neither applies, nothing is drawn over the
    // preview.
    when {
        staged.uploading -> Box(
            modifier = Modifier.fillMaxSize().background(Color(0x55000000)),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        }
        // Uses a darker scrim than the progress state so the white error text stays readable; long
        // messages are cut after three lines.
        staged.error != null -> Box(
            modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
            contentAlignment = Alignment.Center,
        ) {
            Text(staged.error ?: "", color = Color.White, style = KcTheme.type.caption,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(6.dp))
        }
    }
}

@Composable
internal fun RemoveDot(modifier: Modifier, onClick: () -> Unit) {
    val c = KcTheme.colors
    // Padding comes before size, so the 24dp circle sits inset from the tile corner.
    Box(
        modifier = modifier
            .padding(4.dp)
            .size(24.dp)
            .tap(scale = 0.9f, onClick = onClick)
            .clip(CircleShape)
            .background(c.scrim),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(KcIcons.close, size = 14.dp, tint = Color.White)
    }
}

/** A picked image: its preview under the upload overlay, with a remove dot. */
@Composable
private fun UploadTile(modifier: Modifier, staged: StagedImage, onClick: () -> Unit, onRemove: () -> Unit) {
    val c = KcTheme.colors
    // Clipping before the background keeps the muted fill and the cropped image inside the rounded
    // corners.
    Box(modifier.clip(RoundedCornerShape(10.dp)).background(c.panelMuted).tap(scale = 0.97f, onClick = onClick)) {
        AsyncImage(
            model = staged.preview, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        UploadOverlay(staged)
        RemoveDot(Modifier.align(Alignment.TopEnd), onRemove)
    }
}

/** The tile that opens the image picker. */
@Composable
private fun AddTile(modifier: Modifier, onClick: () -> Unit) {
    val c = KcTheme.colors
    Box(
        modifier.tap(scale = 0.95f, onClick = onClick).clip(RoundedCornerShape(10.dp)).background(c.panel),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(KcIcons.plus, tint = c.muted, size = 24.dp)
    }
}

/** 拉取 CCW 作品预览；失败时标记 failed，结束后清除 loading。 */
internal fun fetchPreview(scope: CoroutineScope, graph: AppGraph, item: WorkItem) {
    scope.launch {
        runCatching {
            // The access key is URL-encoded, so a key "a b" becomes "?accessKey=a+b"; with no key,
            // no query string is added.
            val qs = item.ref.accessKey?.let { "?accessKey=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
            val el = graph.api.get("/ccw/creations/${item.ref.oid}$qs")
            // The JSON response is decoded as CcwCreation; a network or decode failure falls
            // through to onFailure.
            kcJson.decodeFromJsonElement(CcwCreation.serializer(), el)
        }.onSuccess { item.preview = it }
            .onFailure { item.failed = true }
        // Runs after either outcome, so the card always leaves the loading state, which can
        // re-enable Save.
        item.loading = false
    }
}

/** 通过 PostsApi 上传图片，把 url 或错误信息写回 staged。 */
private fun upload(scope: CoroutineScope, api: PostsApi, context: Context, staged: StagedImage, uri: Uri) {
    scope.launch {
        // The image goes to the team-up upload path, and the returned string is kept as the image
        // url.
        runCatching { api.uploadImage(context, uri, "/uploads/teamup-image") }
            .onSuccess { staged.url = it; staged.error = null }
            .onFailure { staged.error = it.userMessage() }
        // Cleared after success and failure alike; on failure, url stays null.
        staged.uploading = false
    }
}

/** 保存：把共创代表作链接追加进介绍末尾后提交名片。 */
internal fun saveTeamupEditor(
    scope: CoroutineScope,
    headline: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    works: SnapshotStateList<WorkItem>,
    graph: AppGraph,
    onSaved: (TeamupProfile) -> Unit,
    intro: MutableState<String>,
    profile: TeamupProfile?,
    skills: SnapshotStateList<SkillItem>,
    lookingFor: SnapshotStateList<String>,
    background: MutableState<StagedImage?>,
    contactNote: MutableState<String>,
    images: SnapshotStateList<StagedImage>,
    busyUploading: Boolean,
) {
    // Both checks run synchronously before any request, so an empty headline or a running upload
    // only sets the message and returns.
    if (headline.value.isBlank()) {
        error.value = "请填写一句话招募标题"; return
    }
    if (busyUploading) {
        error.value = "图片还在上传中，请稍候"; return
    }
    // saving is set before launching, so canSave turns false at once and a second tap cannot start
    // another request.
    saving.value = true; error.value = null
    scope.launch {
        try {
            // 介绍 + 作品链接（跳过拉取失败的），逐行拼接写入 intro。
            val workLines = works.filter { !it.failed }.map { ccwWorkUrl(it.ref) }
            // Blank parts are dropped before joining; intro "  hi  " with one surviving work gives
            // "hi" and that work's URL on the next line, and a blank intro with no works gives "".
            val finalIntro = (listOf(intro.value.trim()) + workLines)
                .filter { it.isNotBlank() }.joinToString("\n").trim()
            val body = buildJsonObject {
                put("headline", headline.value.trim())
                put("intro", finalIntro)
                putJsonArray("skills") {
                    skills.forEach { s ->
                        add(buildJsonObject { put("skill", s.skill); put("level", s.level) })
                    }
                }
                putJsonArray("looking_for") { lookingFor.forEach { add(JsonPrimitive(it)) } }
                // Only images with a url are sent, so failed or unfinished uploads are skipped and
                // the order follows the tiles.
                putJsonArray("image_urls") { images.mapNotNull(StagedImage::url).forEach { add(JsonPrimitive(it)) } }
                // With no cover, or a cover whose upload failed, background_url is sent as JSON
                // null.
                put("background_url", background.value?.url?.let { JsonPrimitive(it) } ?: JsonNull)
                // A contact note that is blank after trimming becomes null rather than an empty
                // string.
                val cn = contactNote.value.trim().ifEmpty { null }
                put("contact_note", cn?.let { JsonPrimitive(it) } ?: JsonNull)
                // 沿用原状态，新建时为 recruiting。
                put("status", profile?.status ?: "recruiting")
            }
            // onSaved receives the profile decoded from the server response, not the local editor
            // state.
            val saved = kcJson.decodeFromJsonElement(
                TeamupProfile.serializer(),
                graph.api.put("/teamup/profiles/me", body),
            )
            onSaved(saved)
        } catch (e: Exception) {
            // Any thrown exception is converted with userMessage and shown under the form.
            error.value = e.userMessage()
        } finally {
            // Always resets saving, so after a failure the user can edit and try again.
            saving.value = false
        }
    }
}
