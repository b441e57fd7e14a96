/*
 * Builds the screen for creating or editing a bot, plus two helpers, uploadAvatar and save, that
 * run the same upload and save flows against caller-owned MutableState holders. The page seeds its
 * form state from the given bot, or from blanks when it is null, and uploads a picked image to set
 * the avatar. It also previews the parsed commands as they are typed. Saving sends a JSON body to
 * BotApi.create or BotApi.update. A create result with a non-blank key opens KeyDialog, and
 * onSaved waits until that dialog is dismissed; in every other success case onSaved runs at once.
 */
package ink.kuke.chat.feature.bots

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.PlainField
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SectionLabel
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the picked image as a multipart form and stores the returned `url`
 * in [avatarUrl]; a failure is shown through [error]. [uploading] is cleared
 * afterwards in either case.
 */
internal suspend fun uploadAvatar(
    context: android.content.Context,
    uri: android.net.Uri,
    graph: AppGraph,
    avatarUrl: MutableState<String>,
    error: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    // Every step below can throw, including the explicit throw when openInputStream or use yields
    // null. Any such throw ends in onFailure instead of escaping the caller's coroutine.
    runCatching {
        // The whole image is read into memory on Dispatchers.IO, so the caller's thread is not
        // blocked while the file is read.
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw IllegalStateException("读不到这张图片")
        // getType can return null when the provider reports no type, so image/jpeg is the
        // fallback. If the string cannot be parsed, toMediaTypeOrNull gives null and the part goes
        // out without a content type.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart(
                "file", "avatar",
                bytes.toRequestBody(mime.toMediaTypeOrNull()),
            )
            .build()
        // This call's result becomes data in onSuccess. If the response is not a JSON object, or
        // has no string url, avatarUrl keeps its old value and no error is shown.
        graph.api.upload("/uploads/avatar", body)
    }.onSuccess { data ->
        (data as? kotlinx.serialization.json.JsonObject)
            ?.get("url")?.jsonPrimitive?.contentOrNull
            ?.let { avatarUrl.value = it }
    }.onFailure { error.value = userMessage(it) }
    // This runs after either outcome, because runCatching has already absorbed any failure.
    uploading.value = false
}

/**
 * Caps the commands field. The same value truncates the input and forms the denominator of the
 * counter hint.
 */
private const val COMMANDS_MAX = 3000

/**
 * When bot is null the page is in create mode: the title, the button label, the save call and the
 * key dialog all branch on this.
 */
@Composable
fun BotEditorPage(graph: AppGraph, bot: Bot?, onBack: () -> Unit, onSaved: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // remember keeps one BotApi wrapper for as long as this page stays in composition.
    val api = remember { BotApi(graph.api) }

    // These remember calls have no key, so the fields are seeded from bot only on first
    // composition. A different bot passed later does not reset them.
    var name by remember { mutableStateOf(bot?.name ?: "") }
    var avatarUrl by remember { mutableStateOf(bot?.avatarUrl) }
    var description by remember { mutableStateOf(bot?.description ?: "") }
    var functions by remember { mutableStateOf(bot?.functions ?: "") }
    var commands by remember { mutableStateOf(bot?.commands ?: "") }
    // A new bot starts out public.
    var isPublic by remember { mutableStateOf(bot?.isPublic ?: true) }
    var saving by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    // A null value means there is no error. A non-null message is shown at the end of the form.
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value means a freshly created bot's key is waiting to be shown in KeyDialog.
    var createdKey by remember { mutableStateOf<String?>(null) }

    // GetContent hands back null when the user cancels. In that case nothing changes and no upload
    // starts.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // While this is true, the avatar stops taking clicks and the save button is disabled, so
        // no save can send a stale avatar.
        uploading = true
        error = null
        scope.launch {
            runCatching {
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: kotlin.error("读取文件失败")
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                // The file name extension comes from the MIME type, for example image/png gives
                // avatar.png. An unknown type falls back to jpg.
                val ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "jpg"
                // avatarUrl is replaced only on success. A failed upload keeps the previous avatar
                // and sets error instead.
                avatarUrl = graph.uploads.uploadChatImage(bytes, "avatar.$ext", mime).url
            }.onFailure { error = it.userMessage() }
            // This is cleared after success or failure, which unlocks the avatar and the save
            // button again.
            uploading = false
        }
    }

    KcPage(if (bot == null) "创建机器人" else "编辑资料", onBack = onBack) {
        // weight(1f) lets the scrolling form take the remaining height, so the button bar below
        // stays pinned. imePadding lifts both above the keyboard.
        androidx.compose.foundation.layout.Column(Modifier.fillMaxSize().imePadding()) {
            androidx.compose.foundation.layout.Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 头像：机器人用圆头像（机）。方形图会被裁成圆，给用户提示
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clicks are disabled during an upload, so a second pick cannot start a
                    // parallel upload on this page.
                    Box(Modifier.clip(CircleShape).clickable(enabled = !uploading) { avatarLauncher.launch("image/*") }) {
                        // A blank name is replaced by a one-character fallback, and 0 stands in as
                        // the account id while there is no bot.
                        ink.kuke.chat.ui.components.Avatar(avatarUrl, name.ifBlank { "机" }, bot?.accountId ?: 0, 64.dp)
                    }
                    androidx.compose.foundation.layout.Column(Modifier.padding(start = 14.dp)) {
                        Text(if (uploading) "正在上传…" else "点头像更换", color = c.accent, style = t.secondary)
                        Text("方形图片效果最好", color = c.muted, style = t.caption)
                    }
                }

                SectionLabel("名称")
                // take truncates pasted text, so a 50-character paste keeps its first 40
                // characters. The description and function fields below work the same way at 500
                // and 1000.
                PlainField(name, { name = it.take(40) }, "机器人名称（必填）")
                SectionLabel("简介")
                PlainField(description, { description = it.take(500) }, "一句话说明它能做什么", minHeight = 76.dp)
                SectionLabel("功能列表", hint = "一行一条")
                PlainField(functions, { functions = it.take(1000) },
                    "例如：回答积木问题\n查询作品信息", minHeight = 76.dp)

                // The hint shows the current length against the cap, for example 120/3000.
                SectionLabel("指令", hint = "${commands.length}/$COMMANDS_MAX")
                // Because input is cut at COMMANDS_MAX, the counter never reads above the cap.
                PlainField(
                    commands, { commands = it.take(COMMANDS_MAX) },
                    "/help 查看全部指令\n/积木 <名称> 查询积木用法\n/队伍 <操作> [名称] 创建 / 加入队伍",
                    minHeight = 110.dp,
                )
                Text(
                    "一行一条：「/指令」后面接 <必填参数>、[可选参数]，再写说明。尖括号是必填，方括号是可选。",
                    color = c.muted, style = t.caption,
                )

                // 预览：按约定解析指令，让作者看到别人会看到什么
                val parsed = remember(commands) { parseBotCommands(commands) }
                // remember(commands) re-parses only when the text changes. The preview section
                // appears only if at least one command was parsed.
                if (parsed.isNotEmpty()) {
                    SectionLabel("别人看到的样子")
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.panel).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (cmd in parsed) {
                            Column {
                                Text(
                                    buildString {
                                        append(cmd.command)
                                        // Params are joined after the command with single spaces:
                                        // a command c with params p1 and p2 renders as "c p1 p2".
                                        for (p in cmd.params) append(" ").append(p)
                                    },
                                    color = c.accent, style = t.secondary,
                                )
                                // Commands with a blank description show only their signature
                                // line.
                                if (cmd.description.isNotBlank()) Text(cmd.description, color = c.muted, style = t.caption)
                            }
                        }
                    }
                }

                Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                        Text("公开到广场", color = c.text, style = t.body)
                        Text(
                            if (isPublic) "所有人都能在广场找到并添加" else "只有你自己能看到和使用",
                            color = c.muted, style = t.caption,
                        )
                    }
                    // The switch writes straight into isPublic, which is sent as is_public.
                    Switch(checked = isPublic, onCheckedChange = { isPublic = it })
                }

                // The error sits inside the scroll area, after the public switch.
                error?.let { Text(it, color = c.danger, style = t.secondary) }
            }

            Box(Modifier.fillMaxWidth().background(c.panel).navigationBarsPadding().padding(12.dp)) {
                // A blank name sets an error and returns before saving is set, so no request goes
                // out. Otherwise the fields are sent trimmed, and a null avatarUrl is sent as an
                // explicit JSON null rather than left out.
                PrimaryButton(
                    text = if (saving) "保存中…" else if (bot == null) "创建机器人" else "保存",
                    onClick = {
                        if (name.isBlank()) { error = "给机器人起个名字"; return@PrimaryButton }
                        saving = true
                        error = null
                        val body = buildJsonObject {
                            put("name", name.trim())
                            put("avatar_url", avatarUrl?.let { JsonPrimitive(it) } ?: JsonNull)
                            put("description", description.trim())
                            put("functions", functions.trim())
                            put("commands", commands.trim())
                            put("is_public", isPublic)
                        }
                        scope.launch {
                            // Only create yields a value. The update branch returns null, so
                            // onSuccess can tell the two modes apart by created alone. A created
                            // result with a blank key skips the dialog and calls onSaved directly.
                            runCatching {
                                if (bot == null) {
                                    api.create(body)
                                } else {
                                    api.update(bot.id, body)
                                    null
                                }
                            }.onSuccess { created ->
                                Haptics.confirm(view)
                                // 新建后把私钥交给作者
                                if (created != null && created.key.isNotBlank()) createdKey = created.key else onSaved()
                            }.onFailure {
                                // A failure keeps the user on the page with the message shown and
                                // the form unchanged.
                                Haptics.reject(view)
                                error = it.userMessage()
                            }
                            // This runs after either outcome. On a success without a key, onSaved
                            // has already run by this point.
                            saving = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && !uploading,
                )
            }
        }
    }

    // Dismissing the dialog clears createdKey first and then calls onSaved, so leaving the page
    // waits until the key has been shown.
    createdKey?.let { key ->
        KeyDialog(key, title = "机器人已创建") { createdKey = null; onSaved() }
    }
}

/**
 * Saves the bot the editor holds: creates it when [bot] is null (POST /bots, whose one-time key
 * goes to [createdKey] before [onSaved] runs), else updates it (PATCH /bots/:id). An empty
 * [avatarUrl] goes out as JSON null; [error] holds "" while there is none.
 */
internal fun save(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
    avatarUrl: MutableState<String>,
    description: MutableState<String>,
    functions: MutableState<String>,
    commands: MutableState<String>,
    isPublic: MutableState<Boolean>,
    bot: Bot?,
    api: BotApi,
    view: View,
    onSaved: () -> Unit,
    createdKey: MutableState<String>,
) {
    // Validation happens before saving is set, so a rejected attempt leaves saving untouched.
    if (name.value.isBlank()) {
        error.value = "给机器人起个名字"
        return
    }
    saving.value = true
    error.value = ""
    val body = buildJsonObject {
        put("name", name.value.trim())
        // Unlike the page, which checks for null, this checks for blank: an empty or
        // whitespace-only avatarUrl becomes JSON null.
        put("avatar_url", avatarUrl.value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) } ?: JsonNull)
        put("description", description.value.trim())
        put("functions", functions.value.trim())
        put("commands", commands.value.trim())
        put("is_public", isPublic.value)
    }
    scope.launch {
        // As on the page, the update result is discarded and replaced by null, so only a create
        // can lead to createdKey being set.
        runCatching { if (bot == null) api.create(body) else { api.update(bot.id, body); null } }
            .onSuccess { created ->
                Haptics.confirm(view)
                if (created != null && created.key.isNotBlank()) createdKey.value = created.key else onSaved()
            }
            .onFailure {
                Haptics.reject(view)
                error.value = it.userMessage()
            }
        // saving is cleared after success or failure.
        saving.value = false
    }
}
