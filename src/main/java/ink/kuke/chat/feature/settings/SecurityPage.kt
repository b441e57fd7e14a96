/*
 * Renders the security settings screen: it loads the current user's profile through a cached
 * loader, then shows login details, a CCW binding card and a password-change card, with one toast
 * host drawn over them. The binding card fetches a binding challenge while the account is unbound
 * and polls every 5 seconds while that challenge is pending. When the challenge is verified, it
 * refreshes the session user and calls the loader again, and the fresh profile switches the card
 * to its bound state. The password card requests a verification code, then submits it with the new
 * password, retrying every 5 seconds while the server answers 404. Both cards read the same
 * profile, so the password step is offered only after binding.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Base address used for the bound user's CCW page link and passed along with the bind_url lookup
 * on the unbound card.
 */
private const val CCW_SITE = "https://www.ccw.site"

/**
 * Formats a count for display: null gives a dash, 12_345 gives "1.2w" (divided by ten thousand),
 * 1_500 gives "1.5k", and values under 1_000 print as they are. Because String.format rounds,
 * 9_999 becomes "10.0k". No locale is passed, so the decimal separator follows the device default.
 */
internal fun compact(n: Int?): String = when {
    n == null -> "—"
    n >= 10_000 -> String.format("%.1fw", n / 10_000f)
    n >= 1_000 -> String.format("%.1fk", n / 1_000f)
    else -> "$n"
}

/** 安全中心：登录信息、CCW 绑定，以及通过 CCW 评论区验证码修改密码。 */
@Composable
fun SecurityPage(graph: AppGraph) {
    // The loader is keyed on Unit and backed by the "me.profile" screen-cache slot. Its load() is
    // what the CCW card calls after a binding change, so that the profile and everything derived
    // from it are fetched again.
    val loader = rememberLoader(
        Unit,
        slot = graph.screenCache.slot("me.profile"),
        fetch = { fetchMyProfile(graph) },
    )
    // One toast state is shared by both cards and every CodeBox. ToastHost is the last child of
    // the Box, so it draws above the scrolling column.
    val toast = rememberToast()
    Box(Modifier.fillMaxWidth().background(KcTheme.colors.chat), contentAlignment = Alignment.TopStart) {
        // The content lambda receives the loaded profile, and every section below reads from it.
        LoadBox(loader) { profile ->
            val scroll = rememberScrollState()
            Column(
                Modifier.fillMaxWidth().verticalScroll(scroll).navigationBarsPadding().padding(bottom = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val context = LocalContext.current
                val scope = rememberCoroutineScope()

                GroupLabel("登录信息")
                GroupCard {
                    Column(Modifier.padding(14.dp)) {
                        // Lite accounts get only this note in place of the login details. The CCW
                        // and password cards below still render from the same profile.
                        if (profile.accountType == "lite") {
                            Text(
                                "Lite 账号以 lite_token 认证，暂不支持绑定 CCW 或通过 CCW 修改密码。",
                                color = KcTheme.colors.muted, style = KcTheme.type.secondary,
                            )
                        } else {
                            Text("上次登录", color = KcTheme.colors.muted, style = KcTheme.type.caption)
                            // If lastLoginAt is empty, the creation time is shown, so an account
                            // with no recorded login shows when it was created.
                            Text(
                                "${chinaTime(profile.lastLoginAt.ifEmpty { profile.createdAt })}  |  设备：${profile.deviceLabel}",
                                Modifier.padding(top = 4.dp),
                                color = KcTheme.colors.text, style = KcTheme.type.body,
                            )
                            Text("位置：${profile.lastLoginLocation}", color = KcTheme.colors.muted, style = KcTheme.type.secondary)
                            Text("IP：${formatIp(profile.lastLoginIp)}", color = KcTheme.colors.muted, style = KcTheme.type.secondary)
                        }
                    }
                }

                GroupLabel("CCW 账号")
                // Passing loader.load as onChanged means a bind, sync or unbind refetches the
                // profile, and bound is then recomputed from the new ccwStudentOid.
                CcwCard(graph, profile, toast) { loader.load() }

                GroupLabel("修改密码")
                PasswordCard(graph, profile, toast)
            }
        }
        ToastHost(toast)
    }
}

/** 验证码展示块：等宽大字，点一下复制并提示。 */
@Composable
internal fun CodeBox(code: String, toast: ToastState) {
    val c = KcTheme.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // clickable comes before padding, so the padded area around the code also accepts the tap that
    // copies it.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.panelMuted)
            .clickable {
                copyToClipboard(ctx, "验证码", code)
                toast.show("验证码已复制", scope)
            }.padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(code, color = c.accent, fontSize = 26.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.W700, letterSpacing = 3.sp)
        Text("点一下复制", Modifier.padding(top = 4.dp), color = c.muted, style = KcTheme.type.caption)
    }
}

@Composable
private fun CcwCard(graph: AppGraph, profile: MyProfile, toast: ToastState, onChanged: () -> Unit) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Derived only from the profile, so the card changes to bound after the profile reloads, not
    // at the moment a challenge reports "verified".
    val bound = !profile.ccwStudentOid.isNullOrBlank()
    var challenge by remember { mutableStateOf<JsonObject?>(null) }
    // Starts true only when unbound, because only then does the effect below fetch a challenge; a
    // bound account never fetches one.
    var loadingChallenge by remember { mutableStateOf(!bound) }
    var busy by remember { mutableStateOf(false) }
    // Selects which confirm dialog is shown at the bottom of this function; null shows none.
    var dialog by remember { mutableStateOf<String?>(null) } // "sync" | "unbind"

    /** 记录挑战；已验证则刷新当前用户并通知页面重新加载。 */
    suspend fun applyChallenge(res: JsonElement) {
        val obj = orNullObject(res)
        if (obj?.string("status") != "verified") { challenge = obj; return }
        runCatching {
            graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), graph.api.get("/auth/me")))
        }
        challenge = obj
        onChanged()
    }

    // 未绑定时拉取绑定挑战。
    LaunchedEffect(bound) {
        if (bound) return@LaunchedEffect
        // Errors are swallowed here; challenge then stays null and the card offers a manual retry.
        runCatching { applyChallenge(graph.api.get("/ccw/binding/me")) }
        loadingChallenge = false
    }

    // Recomputed on every recomposition. As an effect key, it restarts or cancels the polling loop
    // whenever the status moves in or out of "pending".
    val pending = challenge?.string("status") == "pending"
    // 验证码待确认时每 5 秒复查一次。
    LaunchedEffect(pending, bound) {
        // pending and bound are values captured when the effect started, so the loop is ended by
        // cancellation when a key changes, not by this condition turning false. The first check
        // happens 5 seconds after the status became pending.
        while (pending && !bound) {
            delay(5_000)
            // A failed check is ignored and the next round tries again.
            runCatching { applyChallenge(graph.api.post("/ccw/binding/check")) }
        }
    }

    // Sets busy for the duration of an action and turns any failure into a toast with a
    // user-facing message. The action and dialog buttons are disabled while busy is set.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            busy = true
            runCatching { action() }.onFailure { toast.show(userMessage(it), scope) }
            busy = false
        }
    }

    GroupCard {
        Column(Modifier.padding(14.dp)) {
            if (bound) {
                Text(
                    "已绑定 ${profile.ccwName.orEmpty().ifEmpty { "CCW 账号" }}",
                    color = c.ok, style = t.body,
                )
                Text(
                    "作品 ${compact(profile.ccwCreationCount)} · 粉丝 ${compact(profile.ccwFollowerCount)} · 关注 ${compact(profile.ccwFollowsCount)}",
                    Modifier.padding(top = 4.dp), color = c.muted, style = t.secondary,
                )
                val intro = profile.ccwBio.orEmpty().trim()
                if (intro.isNotEmpty()) {
                    Text(intro, Modifier.padding(top = 8.dp), color = c.muted, style = t.secondary)
                }
                Spacer(Modifier.height(10.dp))
                SecondaryButton("从 CCW 同步昵称和头像", { dialog = "sync" }, enabled = !busy)
                SecondaryButton("访问 CCW 主页", { openExternal(ctx, "$CCW_SITE/u/${profile.ccwStudentOid}") })
                SecondaryButton("解绑 CCW 账号", { dialog = "unbind" }, enabled = !busy)
            } else {
                Text("未绑定 CCW 账号。", color = c.text, style = t.body)
                Text(
                    "用 CCW 账号确认你是本人，方便后续用于安全操作；只读不上传，登录账号和数据保持在 KukeChat。",
                    Modifier.padding(top = 4.dp), color = c.muted, style = t.secondary,
                )
                // Branch order matters: loading text first, then the null case (failed fetch or a
                // non-object reply), and only then the challenge details.
                when {
                    loadingChallenge -> Text("正在获取绑定码…", Modifier.padding(top = 8.dp), color = c.muted, style = t.secondary)
                    challenge == null -> {
                        Text("CCW 校验接口暂不可用，请稍后再试。", Modifier.padding(top = 8.dp), color = c.muted, style = t.secondary)
                        // This retry launches directly instead of using run, so busy is not set
                        // and errors only leave challenge null again.
                        SecondaryButton("再次获取", { loadingChallenge = true; scope.launch {
                            runCatching { applyChallenge(graph.api.get("/ccw/binding/me")) }
                            loadingChallenge = false
                        } }, Modifier.padding(top = 10.dp))
                    }
                    else -> {
                        // The null case is taken by the branch above, so challenge is non-null
                        // here.
                        val code = challenge!!.string("binding_code_public")
                        CodeBox(code, toast)
                        Text(
                            "在 $CCW_SITE 的个人资料「个人介绍」里粘贴验证码，保存后自动确认。",
                            Modifier.padding(top = 10.dp), color = c.muted, style = t.caption,
                        )
                        SecondaryButton("复制验证码", { copyToClipboard(ctx, "验证码", code); toast.show("验证码已复制", scope) }, Modifier.padding(top = 10.dp), enabled = !busy)
                        SecondaryButton("去 CCW 绑定页", { openExternal(ctx, challenge!!.string("bind_url", CCW_SITE)) })
                        if (pending) Text("验证码待确认，正在每 5 秒自动复查。", Modifier.padding(top = 8.dp), color = c.warn, style = t.caption)
                        // An expired challenge can be restarted. The reply replaces challenge
                        // directly, and a new pending status restarts the polling effect through
                        // its key.
                        if (challenge!!.string("status") == "expired") {
                            SecondaryButton("重新获取验证码", {
                                run { challenge = orNullObject(graph.api.post("/ccw/binding/start", buildJsonObject {})) }
                            }, Modifier.padding(top = 8.dp), enabled = !busy)
                        }
                    }
                }
            }
        }
    }

    when (dialog) {
        "sync" -> ConfirmDialog(
            title = "用 CCW 资料覆盖？",
            text = "会用 CCW 上的昵称、头像、简介和封面覆盖你现在的 KukeChat 资料。账号、密码和聊天记录不受影响。",
            confirmText = "覆盖",
            onConfirm = { run {
                // The sync call is followed by a fresh /auth/me, so the session user shows the
                // overwritten nickname and avatar before the page reloads.
                graph.api.post("/ccw/binding/sync_profile", buildJsonObject {})
                graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), graph.api.get("/auth/me")))
                toast.show("已用 CCW 资料覆盖。", scope)
                onChanged()
            } },
            onDismiss = { dialog = null },
        )
        "unbind" -> ConfirmDialog(
            title = "解绑 CCW 账号？",
            text = "解绑后主页不再展示 CCW 资料，也不能再通过 CCW 验证码修改密码。之后可以重新绑定。",
            confirmText = "解绑",
            danger = true,
            onConfirm = { run {
                // After unbinding, the session user is refreshed and the page reloads, which flips
                // bound to false and starts a new challenge fetch.
                graph.api.post("/ccw/binding/unbind", buildJsonObject {})
                graph.session.updateUser(kcJson.decodeFromJsonElement(User.serializer(), graph.api.get("/auth/me")))
                toast.show("CCW 绑定已解除。", scope)
                onChanged()
            } },
            onDismiss = { dialog = null },
        )
    }
}

/** 通过 CCW 评论区验证码修改密码：申请验证码 → 发到评论区 → 填写新密码提交。 */
@Composable
private fun PasswordCard(graph: AppGraph, profile: MyProfile, toast: ToastState) {
    val c = KcTheme.colors
    val t = KcTheme.type
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Non-null once a code request has succeeded; this moves the card to the entry step and is
    // sent with the new password.
    var code by remember { mutableStateOf<String?>(null) }
    var commentUrl by remember { mutableStateOf<String?>(null) }
    var newPassword by remember { mutableStateOf("") }
    var done by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Set after a 404 on submit. It drives the 5-second auto-retry and the warning colour of the
    // error text.
    var waiting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    // On success it clears the code and the password and shows the done step. A 404 means the
    // comment has not been seen yet, so waiting stays on. Any other failure stops waiting and
    // shows the message.
    suspend fun submit() {
        busy = true
        runCatching {
            graph.api.post("/auth/password/change/confirm", buildJsonObject { put("code", code ?: ""); put("new_password", newPassword) })
        }.onSuccess {
            done = true; waiting = false; error = ""; newPassword = ""; code = null
        }.onFailure { e ->
            if (e is ApiException && e.status == 404) { waiting = true; error = "还没在评论区看到验证码，每 5 秒自动重试，评论发出后会自动完成。" }
            else { waiting = false; error = userMessage(e) }
        }
        busy = false
    }

    // 等待评论区验证码时每 5 秒自动重试提交。
    LaunchedEffect(waiting, code) {
        while (waiting && code != null) {
            delay(5_000)
            submit()
        }
    }

    GroupCard {
        Column(Modifier.padding(14.dp)) {
            when {
                // The unbound check comes first, so neither a done state nor a pending code shows
                // until the account is bound.
                profile.ccwStudentOid.isNullOrBlank() -> Text("修改密码需要先绑定 CCW 账号，用来验证是你本人。", color = c.muted, style = t.secondary)
                done -> {
                    Text("密码已修改，下次登录请使用新密码。", color = c.ok, style = t.secondary)
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton("再次修改", { done = false })
                }
                code != null -> {
                    // code is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check; hence the elvis.
                    CodeBox(code ?: "", toast)
                    Text(
                        "10 分钟内有效。用已绑定的 CCW 账号把验证码发到指定作品的评论区，然后填写新密码提交。",
                        Modifier.padding(top = 10.dp), color = c.muted, style = t.caption,
                    )
                    commentUrl?.let { SecondaryButton("打开评论作品", { openExternal(ctx, it) }, Modifier.padding(top = 8.dp)) }
                    Spacer(Modifier.height(12.dp))
                    KcTextField(newPassword, { newPassword = it }, hint = "新密码，至少 6 位", maxLength = 64)
                    Spacer(Modifier.height(10.dp))
                    // Enabled from 6 characters, matching the hint. The old error is cleared
                    // before each manual submit.
                    PrimaryButton("提交", { error = ""; scope.launch { submit() } }, Modifier.fillMaxWidth(), enabled = newPassword.length >= 6, loading = busy)
                }
                else -> {
                    Text("通过 CCW 评论验证码确认是本人，不需要旧密码。", color = c.muted, style = t.secondary)
                    Spacer(Modifier.height(10.dp))
                    PrimaryButton("开始修改密码", { scope.launch {
                        busy = true
                        runCatching { graph.api.post("/auth/password/change/request", buildJsonObject {}) }
                            .onSuccess { r ->
                                val obj = orNullObject(r)
                                error = ""
                                // If the reply is not a JSON object, code stays null and the card
                                // remains on the start step with no error shown.
                                code = obj?.string("verification_code")
                                commentUrl = obj?.string("comment_url")
                            }
                            .onFailure { e -> error = userMessage(e) }
                        busy = false
                    } }, loading = busy)
                }
            }
            if (error.isNotBlank()) {
                // The warning colour marks the 404 "still waiting" message; every other failure
                // uses the danger colour.
                Text(error, Modifier.padding(top = 10.dp), color = if (waiting) c.warn else c.danger, style = t.caption)
            }
        }
    }
}
