/*
 * Runs the post composer. All form state lives in remembered holders inside ComposePostScreen. The
 * text starts from a one-shot prefill or from this user's saved draft, and the friend list loads
 * once to feed the @ suggestions and mention ids. Publishing goes through composePostScreenPublish
 * with the same states: it uploads images, remembering each URL per picked URI, then creates the
 * post and marks it published. Drafts live in a private SharedPreferences file under keys that end
 * in the user id, and a dispose effect gets the text, visibility and published flag.
 */
package ink.kuke.chat.feature.feed

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 发动态：正文（#话题 / @好友 联想）、最多 [POST_MAX_IMAGES] 张图、可见性。
 * 离开时未发布的正文存为草稿（按用户），下次打开时带回；话题页经 [ComposePostPrefill] 预填话题。
 */
@Composable
fun ComposePostScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val nav = LocalAppNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { PostsApi(graph.api) }
    val session by graph.session.session.collectAsStateWithLifecycle()
    // Without a session the id falls back to 0, so draft keys then end in ".0".
    val userId = session?.user?.id ?: 0L

    // A topic page's prefill wins over the saved draft.
    val draft = remember(userId) { loadDraft(context, userId) }
    // This holder is remembered without a key, so it is set up only once. A later userId change
    // reloads the draft value but does not replace the text already in the field. The cursor
    // starts at the end of the text.
    val fieldState = remember {
        val text = ComposePostPrefill.take() ?: draft?.first.orEmpty()
        mutableStateOf(TextFieldValue(text, TextRange(text.length)))
    }
    // Like the text, this is set once, from the draft's visibility or "public".
    val visibilityState = remember { mutableStateOf(draft?.second ?: "public") }
    // A state list, so adding or removing an image recomposes the thumbnails and the publish
    // check.
    val images = remember { mutableStateListOf<Uri>() }
    // Uploaded urls by picked image, so a retried publish does not upload an image twice.
    val uploaded = remember { HashMap<Uri, String>() }
    // This flag is set for the whole publish, so the field, image tiles and visibility picker are
    // disabled and a second publish returns early.
    val publishingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val progressState = remember { mutableStateOf<String?>(null) }
    val friendsState = remember { mutableStateOf<List<User>>(emptyList()) }
    // Set true only after the post is created. It is handed to the dispose-time draft saver.
    val publishedState = remember { mutableStateOf(false) }

    // Friends feed the @ suggestions and the mention ids; a failed load leaves mentions empty.
    LaunchedEffect(Unit) { runCatching { api.friends() }.onSuccess { friendsState.value = it } }
    // Keyed on userId, so the effect is disposed and restarted when the signed-in user changes, as
    // well as when the screen leaves.
    DisposableEffect(userId) {
        SaveDraftOnDispose(context, userId, publishedState, fieldState, visibilityState)
    }

    // Already-picked URIs are filtered out and the rest are capped at the free slots. For example,
    // with 2 slots left and 3 new URIs picked, only the first 2 new ones are added.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(POST_MAX_IMAGES),
    ) { uris ->
        images.addAll(uris.filter { it !in images }.take(POST_MAX_IMAGES - images.size))
    }

    val field = fieldState.value
    val publishing = publishingState.value
    // An image-only post with blank text can still be published.
    val canPublish = !publishing && (field.text.isNotBlank() || images.isNotEmpty())

    // The publish action gets the text as of this composition, along with all the shared state
    // holders.
    KcPage(
        "发动态",
        onBack = { nav.back() },
        actions = {
            PublishButtonContent(
                type, canPublish, colors, scope, uploaded, api, context, field.text,
                visibilityState, userId, nav, publishingState, errorState, images,
                progressState, friendsState, publishedState,
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = 160.dp).clip(RoundedCornerShape(12.dp))
                    .background(colors.panel).padding(12.dp),
            ) {
                // The placeholder shows only when the text is empty, not when it is only blank.
                if (field.text.isEmpty()) Text("分享你的新鲜事…", style = type.body, color = colors.subtle)
                // The length check runs on every edit. A paste that would go over the limit leaves
                // the field unchanged rather than being cut down.
                BasicTextField(
                    value = field,
                    // An edit past the length limit is dropped whole.
                    onValueChange = { if (it.text.length <= POST_MAX_LENGTH) fieldState.value = it },
                    enabled = !publishing,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = type.body.copy(color = colors.text),
                    cursorBrush = SolidColor(colors.accent),
                )
            }

            // The trigger is derived from the text and the cursor end. A null trigger shows no
            // popup.
            val trigger = inputTrigger(field.text, field.selection.end)
            // Called on every composition, even when the trigger is null.
            val topics = rememberTopicSuggestions(api, trigger)
            if (trigger != null) {
                // Picking a suggestion replaces the trigger token with "@name " or "#name " and
                // moves the cursor to the returned offset. The trailing space ends the token.
                SuggestionPopup(
                    trigger, friendsState.value, topics,
                    { u ->
                        val (t, c) = replaceTrigger(field.text, field.selection.end, "@${u.displayName} ")
                        fieldState.value = TextFieldValue(t, TextRange(c))
                    },
                    { name ->
                        val (t, c) = replaceTrigger(field.text, field.selection.end, "#$name ")
                        fieldState.value = TextFieldValue(t, TextRange(c))
                    },
                )
            }

            // The add tile opens the system picker restricted to images.
            ComposeImages(images, enabled = !publishing) {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locked while publishing, like the other inputs.
                VisibilityPicker(visibilityState.value, enabled = !publishing) { visibilityState.value = it }
                Spacer(Modifier.weight(1f))
                // Edits past the limit are rejected, so the count never goes above the maximum.
                Text("${field.text.length} / $POST_MAX_LENGTH", style = type.caption, color = colors.subtle)
            }
            Text("发布后需审核；输入 # 添加话题、@ 提醒好友。", style = type.caption, color = colors.subtle)
            // The progress line appears only while an upload is running, and the error line only
            // after a failed publish.
            progressState.value?.let { Text(it, style = type.secondary, color = colors.muted) }
            errorState.value?.let { Text(it, style = type.secondary, color = colors.danger) }
        }
    }
}

/** Picked images with a remove mark each, then an add tile while fewer than the maximum. */
@Composable
private fun ComposeImages(images: SnapshotStateList<Uri>, enabled: Boolean, onAdd: () -> Unit) {
    // Renders the picked images as a horizontally scrolling strip.
    val colors = KcTheme.colors
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Iterates over a copy, because the remove tap changes the state list itself.
        images.toList().forEach { uri ->
            Box(Modifier.size(88.dp).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted)) {
                AsyncImage(
                    model = uri, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
                Box(
                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp)
                        .tap(enabled, scale = 0.9f) { images.remove(uri) }
                        .clip(CircleShape).background(colors.scrim),
                    contentAlignment = Alignment.Center,
                ) { KcIcon(KcIcons.close, tint = Color.White, size = 13.dp) }
            }
        }
        // The add tile disappears once the maximum number of images is reached.
        if (images.size < POST_MAX_IMAGES) {
            Box(
                Modifier.size(88.dp).tap(enabled, scale = 0.96f, onClick = onAdd)
                    .clip(RoundedCornerShape(10.dp)).background(colors.panelMuted),
                contentAlignment = Alignment.Center,
            ) { KcIcon(KcIcons.image, tint = colors.muted, size = 26.dp) }
        }
    }
}

/**
 * Publishes the post: uploads the images not uploaded yet (in order, showing progress), then
 * creates the post with the mentions and topics found in the text. On success the draft is
 * dropped and the page closes; on failure the error shows and the form stays for a retry.
 */
internal fun composePostScreenPublish(
    canPublish: Boolean,
    scope: CoroutineScope,
    publishingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    images: SnapshotStateList<Uri>,
    text: String,
    api: PostsApi,
    context: Context,
    userId: Long,
    nav: AppNav,
    uploaded: HashMap<Uri, String>,
    progressState: MutableState<String?>,
    visibilityState: MutableState<String>,
    friendsState: MutableState<List<User>>,
    publishedState: MutableState<Boolean>,
) {
    // Re-checked here so a tap that arrives after publishing has started does nothing.
    if (!canPublish || publishingState.value) return
    publishingState.value = true
    // A retry clears the previous failure message before starting.
    errorState.value = null
    scope.launch {
        try {
            // A snapshot, so the upload loop is not affected by later changes to the list. The
            // index and size drive the progress text: with 3 images where the first is already
            // uploaded, it shows "2/3" and then "3/3".
            val picked = images.toList()
            val urls = picked.mapIndexed { i, uri ->
                uploaded[uri] ?: run {
                    progressState.value = "正在上传图片 ${i + 1}/${picked.size}"
                    // Each URL is stored as soon as its upload succeeds. If image 3 fails after 1
                    // and 2 succeeded, a retry uploads only image 3.
                    api.uploadImage(context, uri).also { uploaded[uri] = it }
                }
            }
            progressState.value = null
            // Mentions and topics are extracted from the trimmed text that is actually sent.
            // Mention ids are matched against whatever friend list has loaded so far.
            val body = text.trim()
            api.create(
                body, visibilityState.value, urls,
                extractMentionIds(body, friendsState.value), extractTopicNames(body),
            )
            // Set before nav.back, which leaves the page and so disposes the effect that holds
            // this state.
            publishedState.value = true
            clearDraft(context, userId)
            nav.back()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorState.value = userMessage(e)
        } finally {
            // Runs on success, failure and cancellation, so the form always unlocks and the
            // progress line always clears.
            publishingState.value = false
            progressState.value = null
        }
    }
}

/** Text a page hands to the next compose screen, e.g. a topic page's "#话题 ". Taken once. */
object ComposePostPrefill {
    /**
     * A single unsynchronized slot. A second set before a take overwrites the first text.
     */
    private var pending: String? = null

    fun set(text: String) { pending = text }

    /**
     * Returns the text and clears it, so a second take returns null.
     */
    fun take(): String? = pending.also { pending = null }
}

/**
 * Every draft is stored in the "post_drafts" file under "text.<userId>" and "visibility.<userId>".
 */
private fun drafts(context: Context) = context.getSharedPreferences("post_drafts", Context.MODE_PRIVATE)

/** Saves the unpublished text and visibility for [userId]; blank text drops the draft. */
internal fun saveDraft(context: Context, userId: Long, text: String, visibility: String) {
    // Blank text deletes any stored draft instead of saving whitespace.
    if (text.isBlank()) return clearDraft(context, userId)
    // apply writes in the background, so the call returns before the data is on disk.
    drafts(context).edit().putString("text.$userId", text).putString("visibility.$userId", visibility).apply()
}

/** The saved text and visibility for [userId], or null when there is no draft. */
internal fun loadDraft(context: Context, userId: Long): Pair<String, String>? {
    val prefs = drafts(context)
    // A missing text key means there is no draft. A missing visibility falls back to "public".
    val text = prefs.getString("text.$userId", null) ?: return null
    return text to (prefs.getString("visibility.$userId", null) ?: "public")
}

internal fun clearDraft(context: Context, userId: Long) {
    // Removes both keys, so a later load returns null.
    drafts(context).edit().remove("text.$userId").remove("visibility.$userId").apply()
}
