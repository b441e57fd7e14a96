package ink.kuke.chat.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.SignedOut
import ink.kuke.chat.core.model.TokenResponse
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.ui.components.rememberReducedMotion
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The sign-in page: the wordmark, the block stage that acts out what the form is doing, and the
 * login / register form. [signedOut] says why the last session ended (shown above the form); a
 * successful sign-in saves the session, which the activity watches, then calls [onSignedIn].
 */
@Composable
fun LoginScreen(graph: AppGraph, signedOut: SignedOut?, onSignedIn: () -> Unit) {
    val colors = KcTheme.colors
    val reduceMotion = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val measurer = rememberTextMeasurer()

    val registerState = remember { mutableStateOf(false) }
    val usernameState = remember { mutableStateOf("") }
    val nicknameState = remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    val errorFieldState = remember { mutableStateOf<FieldId?>(null) }
    val focusedState = remember { mutableStateOf<FieldId?>(null) }
    val busyState = remember { mutableStateOf(false) }
    val forgotState = remember { mutableStateOf(false) }
    val focusRequesters = remember { FieldId.entries.associateWith { FocusRequester() } }
    val bringKeys = remember { FieldId.entries.associateWith { BringIntoViewRequester() } }
    val scene = remember { BlockScene(measurer, scope, reduceMotion, AuthVars()) }

    // The stage's blocks follow the form: mode, the cleaned name and nickname, and the passwords.
    val vars = AuthVars(
        registerState.value,
        AuthVars.clean(usernameState.value.trim()),
        AuthVars.clean(nicknameState.value.trim()),
        passwordState.value,
        confirmState.value,
    )
    LaunchedEffect(vars) { scene.update(vars) }
    // A focused field scrolls clear of the keyboard once the keyboard has come up.
    LaunchedEffect(focusedState.value) {
        val id = focusedState.value ?: return@LaunchedEffect
        delay(250)
        bringKeys[id]?.bringIntoView()
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(colors.list)) {
        // One stage unit is one dp on a 360 dp wide phone.
        val unit = (maxWidth.value / 360f).coerceIn(0.8f, 1.25f)
        OutlineLayer(colors.text, topOffset = 0.dp, alpha = 1f, reduceMotion = reduceMotion, modifier = Modifier.fillMaxSize())
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            Wordmark(Modifier.padding(start = 22.dp, top = 14.dp))
            BlockStage(
                scene,
                colors.isDark,
                unit = { unit },
                panY = { 0f },
                mask = { 1f },
                modifier = Modifier.fillMaxWidth().height((250f * unit).dp),
            )
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                narrowLoginBody(
                    noticeOf(signedOut), registerState, focusRequesters, reduceMotion, bringKeys, usernameState,
                    focusManager, scene, scope, nicknameState, graph, onSignedIn, forgotState, colors, errorState,
                    errorFieldState, focusedState, passwordState, busyState, confirmState,
                )
            }
        }
    }
}

/** What to tell the user about why the last session ended, or null. */
internal fun noticeOf(signedOut: SignedOut?): String? = when (signedOut) {
    null -> null
    SignedOut.Expired -> "登录已过期，请重新登录。"
    SignedOut.PasswordReset -> "密码已被重置，请用新密码登录。"
    is SignedOut.Suspended -> buildString {
        append(signedOut.info.message)
        signedOut.info.reason?.let { append("\n原因：").append(it) }
        if (signedOut.info.permanent) append("\n永久封禁") else signedOut.info.bannedUntil?.let { append("\n解封时间：").append(it) }
    }
    is SignedOut.DeviceBanned -> buildString {
        append(signedOut.info.message)
        signedOut.info.reason?.let { append("\n原因：").append(it) }
        if (signedOut.info.permanent) append("\n永久封禁") else signedOut.info.expiresAt?.let { append("\n解封时间：").append(it) }
    }
}

/**
 * The first thing wrong with the form, as the field to point at and the message; null when it can
 * be sent. Login only needs both fields; a new account needs a 3–50 character name of letters,
 * digits, `_`, `.` and `-`, a password of at least 6 and the same password twice.
 */
internal fun authProblem(register: Boolean, name: String, password: String, confirm: String): Pair<FieldId, String>? = when {
    name.isEmpty() -> FieldId.User to "请输入用户名"
    register && name.length !in 3..50 -> FieldId.User to "用户名需要 3–50 个字符"
    register && !UsernamePattern.matches(name) -> FieldId.User to "用户名只能用字母、数字、_ . -"
    password.isEmpty() -> FieldId.Pass to "请输入密码"
    register && password.length < 6 -> FieldId.Pass to "密码至少 6 位"
    register && confirm != password -> FieldId.Conf to "两次输入的密码不一样"
    else -> null
}

/**
 * Sends the form: checks it, then posts to `/auth/login` or `/auth/register` and saves the
 * returned token and user as the session. A problem marks its field and focuses it; a failed
 * request shows the server's message. The stage runs its script while the request is out.
 */
internal fun submit(
    focusManager: FocusManager,
    scene: BlockScene,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    register: MutableState<Boolean>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    errorField: MutableState<FieldId?>,
    requesters: Map<FieldId, FocusRequester>,
    graph: AppGraph,
    nickname: MutableState<String>,
    onSignedIn: () -> Unit,
) {
    if (busy.value) return
    val reg = register.value
    val name = username.value.trim()
    val pw = password.value
    val problem = authProblem(reg, name, pw, confirm.value)
    if (problem != null) {
        error.value = problem.second
        errorField.value = problem.first
        runCatching { requesters.getValue(problem.first).requestFocus() }
        return
    }
    focusManager.clearFocus()
    error.value = null
    errorField.value = null
    busy.value = true
    scene.runMain()
    scope.launch {
        runCatching {
            val body = buildJsonObject {
                put("username", name)
                put("password", pw)
                if (reg) nickname.value.trim().takeIf { it.isNotEmpty() }?.let { put("nickname", it) }
            }
            val res = kcJson.decodeFromJsonElement(
                TokenResponse.serializer(),
                graph.api.post(if (reg) "/auth/register" else "/auth/login", body),
            )
            val token = res.accessToken
            val user = res.user
            if (token.isNullOrBlank() || user == null) throw IllegalStateException("登录没有成功，请稍后再试")
            graph.session.save(Session(token, user))
        }.onSuccess {
            graph.acknowledgeSignOut()
            onSignedIn()
        }.onFailure { e ->
            error.value = userMessage(e)
        }
        busy.value = false
    }
}

/** Switches between the login and register tabs, dropping the last error. */
internal fun select(
    register: MutableState<Boolean>,
    error: MutableState<String?>,
    errorField: MutableState<FieldId?>,
    focused: MutableState<FieldId?>,
    requesters: Map<FieldId, FocusRequester>,
    selected: Boolean,
) {
    if (register.value == selected) return
    register.value = selected
    edited(error, errorField)
    // A focused register-only field goes away on the login tab; the password field takes over.
    if (!selected && (focused.value == FieldId.Nick || focused.value == FieldId.Conf)) {
        runCatching { requesters.getValue(FieldId.Pass).requestFocus() }
    }
}

/** An edit clears the error message and the field it pointed at. */
internal fun edited(error: MutableState<String?>, errorField: MutableState<FieldId?>) {
    error.value = null
    errorField.value = null
}

/** A focus listener that records [id] as the focused field while it has focus. */
internal fun focusOf(focused: MutableState<FieldId?>, id: FieldId): (Boolean) -> Unit = { has ->
    if (has) focused.value = id else if (focused.value == id) focused.value = null
}

// The register- and login-only sections of the form.

@Composable
internal fun registerHintBody(colors: KcColors) {
    SubtleHint(colors)()
}

@Composable
internal fun nicknameBody(
    requesters: Map<FieldId, FocusRequester>,
    bring: Map<FieldId, BringIntoViewRequester>,
    nickname: MutableState<String>,
    focused: MutableState<FieldId?>,
    error: MutableState<String?>,
    errorField: MutableState<FieldId?>,
) {
    NicknameField(nickname, focused, error, errorField, requesters, bring)()
}

@Composable
internal fun confirmPasswordBody(
    requesters: Map<FieldId, FocusRequester>,
    bring: Map<FieldId, BringIntoViewRequester>,
    username: MutableState<String>,
    register: MutableState<Boolean>,
    focusManager: FocusManager,
    scene: BlockScene,
    scope: CoroutineScope,
    nickname: MutableState<String>,
    graph: AppGraph,
    onSignedIn: () -> Unit,
    confirm: MutableState<String>,
    errorField: MutableState<FieldId?>,
    focused: MutableState<FieldId?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    password: MutableState<String>,
) {
    LoginConfirmField(
        requesters, bring, username, register, focusManager, scene, scope, nickname, graph, onSignedIn,
        confirm, errorField, focused, error, busy, password,
    )()
}

@Composable
internal fun forgotRowBody(colors: KcColors, forgot: MutableState<Boolean>) {
    LoginForgotRow(colors, forgot)()
}
