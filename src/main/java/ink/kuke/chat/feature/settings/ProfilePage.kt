/*
 * Shows a settings screen where the signed-in user edits their profile in a local draft, then
 * patches only the changed fields to "/users/me". ProfilePage loads and caches the profile and
 * passes it to ProfileForm. A successful save replaces the loader's data, which rebuilds the
 * `original` snapshot and resets the draft to match. Image picks go through uploadPicked, which
 * reads the image, uploads it and writes the returned URL into the draft; a shared uploading flag
 * disables saving until it finishes. Presence, poke, birthday and link sharing sit in their own
 * cards, and BirthdayCard loads its own data and seeds its fields once per payload.
 */
package ink.kuke.chat.feature.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.space.PresenceSheet
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Locale

/**
 * Each pair is the value sent to the server, then the label shown; Segmented displays the second
 * item and stores the first.
 */
internal val Layouts = listOf("classic" to "经典", "banner" to "沉浸封面", "compact" to "紧凑")

internal val CardStyles = listOf("soft" to "柔和", "glass" to "玻璃", "solid" to "纯色")

/**
 * Used with `matches`, so the whole string must be "#" plus exactly six hex digits; "#168bff"
 * passes, "#168bf" and "168bff" fail.
 */
private val HexColor = Regex("#[0-9a-fA-F]{6}")

/**
 * Preset swatches; a swatch gets the selection ring only when it equals draft.accent and the
 * custom input is not active.
 */
internal val ProfileAccents = listOf("#168bff", "#7c3aed", "#ff4f86", "#f97316", "#10b981", "#111827")

@Composable
fun ProfilePage(graph: AppGraph) {
    val colors = KcTheme.colors
    val toast = rememberToast()
    // Keyed on Unit, so it loads once per composition, and the result is kept in the screen cache
    // under "me.profile".
    val loader = rememberLoader(Unit, slot = graph.screenCache.slot("me.profile")) {
        fetchMyProfile(graph)
    }
    Box(Modifier.fillMaxWidth().background(colors.chat)) {
        // onSaved swaps the loader's data for the server's response, which gives ProfileForm a new
        // profile and so resets its draft.
        LoadBox(loader) { profile ->
            ProfileForm(graph = graph, profile = profile, toast = toast, onSaved = { saved -> loader.mutate { saved } })
        }
        // Placed after LoadBox in the same Box, so toasts draw on top of the form.
        ToastHost(toast)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileForm(
    graph: AppGraph,
    profile: MyProfile,
    toast: ToastState,
    onSaved: (MyProfile) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the profile object changes, for example after a save; the draft and accent
    // input below are keyed to it and reset with it.
    val original = remember(profile) { ProfileDraft.from(profile) }
    val draftState = remember(original) { mutableStateOf(original) }
    var draft by draftState
    var saving by remember { mutableStateOf(false) }
    // Kept apart from draft.accent so a half-typed custom value like "#16" can show without
    // becoming the accent.
    var accentInput by remember(original) { mutableStateOf(original.accent) }
    // The MutableState holders, not just their values, are passed to child composables, so those
    // children can read and set them directly.
    val presenceOpenState = remember { mutableStateOf(false) }
    var presenceOpen by presenceOpenState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // Not keyed to `original`, so custom mode survives a save that resets the draft.
    var customAccent by remember { mutableStateOf(false) }
    val sharingState = remember { mutableStateOf(false) }
    val sharing by sharingState

    // A null uri means the picker was cancelled, so nothing happens. maxSize goes to
    // readBytesForUpload: 512 for avatars, 1600 for covers. One uploading flag serves both
    // pickers, so either upload disables the cover button and saving.
    fun uploadPicked(uri: Uri?, path: String, maxSize: Int, apply: ProfileDraft.(String) -> ProfileDraft) {
        if (uri == null) return
        scope.launch {
            uploading = true
            val bytes = readBytesForUpload(context, uri, maxSize)
            // A null read result ends the upload with a toast, and the flag is cleared here
            // because the launch returns early.
            if (bytes == null) { uploading = false; toast.show("图片处理失败", scope); return@launch }
            // The draft is read again when the upload finishes, so edits made during the upload
            // are kept. A response with no usable URL writes an empty string.
            runCatching { graph.api.upload(path, imageForm(bytes, "file", "image/jpeg")) }
                .onSuccess { draft = draft.apply(Upload.of(it).absolute().orEmpty()) }
                .onFailure { toast.show(userMessage(it), scope) }
            uploading = false
        }
    }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        uploadPicked(it, "/uploads/avatar", 512) { copy(avatarUrl = it) }
    }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) {
        uploadPicked(it, "/uploads/profile-cover", 1600) { copy(cover = it) }
    }

    // The body holds only fields that differ from `original`; if only the title changed from "" to
    // "My space", the body is {"profile_title":"My space"}.
    fun save() {
        scope.launch {
            saving = true
            val body = buildJsonObject {
                // The nickname is compared untrimmed but sent trimmed.
                if (draft.nickname != original.nickname) put("nickname", draft.nickname.trim())
                // A blanked avatar is never sent, so the server keeps the old one.
                if (draft.avatarUrl != original.avatarUrl && draft.avatarUrl.isNotBlank()) put("avatar_url", draft.avatarUrl)
                if (draft.bio != original.bio) put("bio", draft.bio)
                if (draft.title != original.title) put("profile_title", draft.title)
                if (draft.tagline != original.tagline) put("profile_tagline", draft.tagline)
                if (draft.status != original.status) put("profile_status", draft.status)
                if (draft.location != original.location) put("profile_location", draft.location)
                if (draft.interests != original.interests) put("profile_interests", draft.interests)
                if (draft.layout != original.layout) put("profile_layout", draft.layout)
                if (draft.cardStyle != original.cardStyle) put("profile_card_style", draft.cardStyle)
                if (draft.accent != original.accent) put("profile_accent_color", draft.accent)
                // A removed cover is "" here and is sent as an empty string.
                if (draft.cover != original.cover) put("profile_cover_url", draft.cover)
            }
            runCatching { graph.api.patch("/users/me", body) }
                .onSuccess { raw ->
                    val updated = kcJson.decodeFromJsonElement(MyProfile.serializer(), raw)
                    // Updating the session user has its own runCatching, so a response that will
                    // not decode as User still applies the saved profile and shows the toast.
                    runCatching {
                        val user = kcJson.decodeFromJsonElement(User.serializer(), raw)
                        graph.session.updateUser(user)
                    }
                    onSaved(updated)
                    toast.show("已保存", scope)
                }
                .onFailure { toast.show(userMessage(it), scope) }
            // Runs after either branch, so the button leaves its loading state after a failure
            // too.
            saving = false
        }
    }

    // Compared with equals against the snapshot; after a save resets both to the same value, the
    // save button is disabled again.
    val unchanged = draft == original
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
            .navigationBarsPadding().padding(top = 0.dp, bottom = 32.dp),
    ) {
        GroupLabel("基本资料")
        GroupCard {
            ProfileFormContent(draft = draftState, profile = profile, avatarPicker = pickAvatar, uploading = uploadingState)
        }

        GroupLabel("个人主页")
        GroupCard {
            Column(Modifier.padding(14.dp)) {
                // Cover preview
                val coverUrl = Endpoints.absolute(draft.cover.ifBlank { null })
                Box(
                    Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(12.dp)).background(colors.panelMuted),
                    contentAlignment = Alignment.Center,
                ) {
                    if (coverUrl != null) {
                        AsyncImage(coverUrl, null, Modifier.fillMaxWidth().height(100.dp), contentScale = ContentScale.Crop)
                    } else {
                        Text("没有设置主页背景图", color = colors.subtle, style = type.caption)
                    }
                }
                Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton(if (uploading) "上传中…" else "主页背景图", onClick = {
                        pickCover.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, enabled = !uploading)
                    if (draft.cover.isNotBlank()) {
                        // Clearing sets "" rather than null, so save() sees a change and sends it.
                        SecondaryButton("移除背景", onClick = { draft = draft.copy(cover = "") })
                    }
                }

                Spacer(Modifier.height(14.dp))
                FieldLabel("主页标题")
                KcTextField(value = draft.title, onChange = { draft = draft.copy(title = it) }, hint = "我的空间", maxLength = 40)
                Spacer(Modifier.height(12.dp))
                FieldLabel("主页状态")
                KcTextField(value = draft.status, onChange = { draft = draft.copy(status = it) }, hint = "今天在线", maxLength = 40)
                Spacer(Modifier.height(12.dp))
                FieldLabel("一句话介绍")
                KcTextField(value = draft.tagline, onChange = { draft = draft.copy(tagline = it) }, hint = "例如：独立游戏制作中", maxLength = 80)
                Spacer(Modifier.height(12.dp))
                FieldLabel("所在地")
                KcTextField(value = draft.location, onChange = { draft = draft.copy(location = it) }, hint = "可选", maxLength = 40)
                Spacer(Modifier.height(12.dp))
                FieldLabel("兴趣标签（用逗号分隔）")
                KcTextField(value = draft.interests, onChange = { draft = draft.copy(interests = it) }, hint = "编程, 音乐", maxLength = 120)

                Spacer(Modifier.height(12.dp))
                FieldLabel("页面布局")
                // indexOfFirst gives -1 for a layout not in the list, and coerceAtLeast(0) then
                // highlights the first option; the draft keeps the unknown value until the user
                // taps one.
                Segmented(
                    options = Layouts.map { it.second },
                    selected = Layouts.indexOfFirst { it.first == draft.layout }.coerceAtLeast(0),
                    onSelect = { draft = draft.copy(layout = Layouts[it].first) },
                )
                Spacer(Modifier.height(12.dp))
                FieldLabel("卡片风格")
                Segmented(
                    options = CardStyles.map { it.second },
                    selected = CardStyles.indexOfFirst { it.first == draft.cardStyle }.coerceAtLeast(0),
                    onSelect = { draft = draft.copy(cardStyle = CardStyles[it].first) },
                )
                Spacer(Modifier.height(12.dp))
                FieldLabel("强调色")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ProfileAccents.forEach { hex ->
                        Box(
                            Modifier.size(30.dp).clip(CircleShape).background(parseColor(hex, colors.accent))
                                .then(
                                    if (draft.accent == hex && !customAccent) Modifier.border(3.dp, colors.text, CircleShape) else Modifier,
                                )
                                .clickable {
                                    // A preset tap sets both the draft and the input text, and
                                    // leaves custom mode so the ring moves to the swatch.
                                    draft = draft.copy(accent = hex)
                                    accentInput = hex
                                    customAccent = false
                                },
                        )
                    }
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(colors.panelMuted)
                            .then(if (customAccent) Modifier.border(3.dp, colors.text, CircleShape) else Modifier)
                            .clickable { customAccent = true },
                        contentAlignment = Alignment.Center,
                    ) { Text("自定义", color = colors.text) }
                }
                // Typing "7C3AED" gives "#7C3AED", which matches, so the draft accent becomes
                // "#7c3aed". Partial input only updates the text field, and maxLength 7 fits "#"
                // plus six digits.
                if (customAccent) {
                    Spacer(Modifier.height(10.dp))
                    KcTextField(
                        value = accentInput,
                        onChange = { raw ->
                            var v = raw.trim()
                            if (v.isNotEmpty() && !v.startsWith("#")) v = "#$v"
                            accentInput = v
                            if (HexColor.matches(v)) draft = draft.copy(accent = v.lowercase(Locale.ROOT))
                        },
                        hint = "#168bff",
                        maxLength = 7,
                    )
                    Text("填 6 位十六进制色值，例如 #168bff", color = colors.subtle, style = type.caption, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }

        // 保存按钮
        Box(Modifier.padding(16.dp)) {
            // Enabled only when the draft differs from the snapshot and no upload is running;
            // while saving, the button shows its loading state.
            PrimaryButton(
                text = if (saving) "保存中…" else "保存资料",
                onClick = { save() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !unchanged && !uploading,
                loading = saving,
            )
        }

        GroupLabel("在线状态")
        GroupCard {
            PresenceRowContent(profile = profile, showPresence = presenceOpenState)
        }

        GroupLabel("戳一戳")
        // Receives onSaved, so a poke change can replace the loaded profile the same way a form
        // save does.
        PokeCard(graph = graph, profile = profile, onSaved = onSaved)

        GroupLabel("生日")
        BirthdayCard(graph = graph, toast = toast)

        GroupLabel("分享")
        GroupCard {
            SettingsRow(
                title = if (sharing) "正在生成链接…" else "复制个人主页链接",
                subtitle = "别人打开链接就能看到你的主页、加你好友",
                icon = KcIcons.link,
                onClick = {
                    if (!sharing) scope.launch { shareProfileLink(sharingState, graph, profile, context, toast, scope) }
                },
            )
        }

        // PresenceSheet
        if (presenceOpen) {
            // An unset presence opens as "online" with empty text. Picking closes the sheet before
            // the request starts, so it does not wait for the network.
            PresenceSheet(
                initialStatus = profile.presenceStatus ?: "online",
                initialText = profile.presenceText.orEmpty(),
                onDismiss = { presenceOpen = false },
                onPick = { code, text ->
                    presenceOpen = false
                    scope.launch { saveProfilePresence(graph, code, text, toast, scope, onSaved) }
                },
            )
        }
    }
}

/**
 * Sends both presence fields every time, even if unchanged. The response is decoded as MyProfile
 * and passed to onSaved, and a failure shows a toast.
 */
private suspend fun updatePresence(
    graph: AppGraph,
    code: String,
    text: String,
    toast: ToastState,
    scope: CoroutineScope,
    onSaved: (MyProfile) -> Unit,
) {
    val body = buildJsonObject {
        put("presence_status", code)
        put("presence_text", text)
    }
    runCatching { graph.api.patch("/users/me", body) }
        .onSuccess { onSaved(kcJson.decodeFromJsonElement(MyProfile.serializer(), it)) }
        .onFailure { toast.show(userMessage(it), scope) }
}

/**
 * Birthday fields are local text states separate from the profile draft; saving is left to
 * BirthdayCardContent, which gets the holders and its own busy flag.
 */
@Composable
private fun BirthdayCard(graph: AppGraph, toast: ToastState) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val scope = rememberCoroutineScope()
    // The response is used as raw JSON rather than a typed model, so the fields are picked out by
    // hand below.
    val loader = rememberLoader<JsonElement?>(Unit) { graph.api.get("/users/me/birthday") }
    val yearState = remember { mutableStateOf("") }
    var year by yearState
    val monthState = remember { mutableStateOf("") }
    var month by monthState
    val dayState = remember { mutableStateOf("") }
    var day by dayState
    val showYearState = remember { mutableStateOf(false) }
    var showYear by showYearState
    val savingState = remember { mutableStateOf(false) }
    // Holds the text of the last payload used for seeding, so each distinct response fills the
    // fields once and later recompositions do not overwrite the user's edits.
    var seeded by remember { mutableStateOf<String?>(null) }
    loader.data?.let { data ->
        val key = data.toString()
        if (key != seeded) {
            seeded = key
            // A payload like {"birthday":{"year":1999,"month":3,"day":7},"show_year":true} gives
            // "1999", "3", "7" and true. Missing or non-integer parts become "", and show_year is
            // true only for a literal JSON true.
            val obj = data as? JsonObject
            val b = obj?.get("birthday") as? JsonObject
            year = b?.get("year")?.jsonPrimitive?.intOrNull?.toString().orEmpty()
            month = b?.get("month")?.jsonPrimitive?.intOrNull?.toString().orEmpty()
            day = b?.get("day")?.jsonPrimitive?.intOrNull?.toString().orEmpty()
            showYear = obj?.get("show_year")?.jsonPrimitive?.booleanOrNull == true
        }
    }
    GroupCard {
        BirthdayCardContent(
            loader = loader,
            type = type,
            colors = colors,
            yearState = yearState,
            monthState = monthState,
            dayState = dayState,
            showYearState = showYearState,
            toast = toast,
            scope = scope,
            graph = graph,
            busyState = savingState,
        )
    }
    Spacer(Modifier.width(0.dp))
}
