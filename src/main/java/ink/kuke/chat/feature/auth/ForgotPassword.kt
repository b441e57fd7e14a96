/*
 * Runs the forgot-password bottom sheet, in which a debounced account lookup decides whether the
 * user sees a CCW verification-code reset, an appeal form, or nothing below the username field.
 * ForgotPasswordSheet keeps all its state in remembered MutableStates. requestCcwCode fetches a
 * challenge, confirmOnce posts it with the new password, and a keyed LaunchedEffect calls
 * confirmOnce again every five seconds while autoVerify is true. For the appeal path, submitAppeal
 * builds a suspend action that checks the fields before posting and reports back through onStart
 * and onEnd. Editing the username resets the CCW state, so a stale challenge is not shown for a
 * different name.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Password recovery, two paths: self-serve via a CCW verification code, or a staff appeal.
//
// Self-serve: the user copies a one-line 验证码 from us, posts it as a comment on a CCW
// work, and clicks "我已评论" — the server detects it and the new password is set. If
// the code isn't detected yet, the sheet keeps retrying detection every 5s instead of
// failing with an error. Accounts with no linked CCW fall back to a staff appeal.

internal val UsernamePattern = Regex("^[A-Za-z0-9_.-]+$")
private val CcwProfilePattern = Regex("^https://www\\.ccw\\.site/student/[^\\s/]+/?$")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForgotPasswordSheet(
    graph: AppGraph,
    initialUsername: String,
    onDismiss: () -> Unit,
    onReset: (username: String) -> Unit,
) {
    val c = KcTheme.colors
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    // ── Account lookup ───────────────────────────────────────────────
    val username = remember { mutableStateOf(initialUsername.trim()) }
    // Only Lookup.Exists unlocks any reset UI; Idle, Checking and Missing leave nothing but the
    // username field and its hint.
    val lookup = remember { mutableStateOf(Lookup.Idle) }
    val ccwBound = remember { mutableStateOf(false) }
    // Starts as Appeal and becomes Ccw only after a challenge arrives for the current name.
    val mode = remember { mutableStateOf(ResetMode.Appeal) }

    // ── CCW verification-code flow ───────────────────────────────────
    val challenge = remember { mutableStateOf<CcwChallenge?>(null) }
    val newPassword = remember { mutableStateOf("") }
    val requesting = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    // While true, the retry effect below keeps calling confirmOnce. It is turned on by a 404 from
    // /confirm and turned off by success, any other error, a username edit, or switching to the
    // appeal path.
    val autoVerify = remember { mutableStateOf(false) }
    val ccwDone = remember { mutableStateOf(false) }
    val ccwError = remember { mutableStateOf<String?>(null) }
    // Drives the "已复制" label for 1.5 seconds after a tap on the code.
    val copied = remember { mutableStateOf(false) }

    // ── Appeal fields ────────────────────────────────────────────────
    val profileUrl = remember { mutableStateOf("") }
    val requestedPassword = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val submitted = remember { mutableStateOf(false) }
    val appealError = remember { mutableStateOf<String?>(null) }

    // Every check below uses the trimmed name, so trailing spaces neither start a new lookup nor
    // reach the server.
    val trimmed = username.value.trim()
    // Names shorter than 3 characters are never looked up, but the format check still runs on
    // them. For example, "a!" shows the format hint, "ab" shows no hint at all, and "abc" starts a
    // lookup.
    val usernameChecked = trimmed.length >= 3
    val usernameFormatError = trimmed.isNotEmpty() && !UsernamePattern.matches(trimmed)

    // Debounced existence lookup — drives whether this account gets the CCW self-serve
    // path or an appeal-only one, before the user commits to either.
    // Any edit drops back to Appeal mode and clears a pending challenge/error.
    LaunchedEffect(trimmed) {
        // Runs on every change of trimmed, including the first composition, so a challenge or
        // retry loop never carries over to a different username.
        mode.value = ResetMode.Appeal
        challenge.value = null
        ccwError.value = null
        ccwDone.value = false
        autoVerify.value = false
        // ccwBound is cleared here so a later Exists result cannot reuse the flag from an earlier
        // name.
        if (!usernameChecked || usernameFormatError) {
            lookup.value = Lookup.Idle
            ccwBound.value = false
            return@LaunchedEffect
        }
        lookup.value = Lookup.Checking
        // Compose cancels this effect when trimmed changes, so the 500 ms wait works as a
        // debounce. Typing "abcd" quickly starts one request for "abcd", not one for "abc" as
        // well.
        delay(500)
        runCatching {
            // The name goes into the query string unencoded; UsernamePattern has already limited
            // it to letters, digits, "_", "." and "-".
            kcJson.decodeFromJsonElement(AccountLookup.serializer(), graph.api.get("/auth/account-lookup?username=$trimmed"))
        }.onSuccess { res ->
            lookup.value = if (res.exists) Lookup.Exists else Lookup.Missing
            ccwBound.value = res.ccwBound
        }.onFailure {
            // A failed lookup hides the hint and all reset options rather than showing an error,
            // and the previous ccwBound value is left in place.
            lookup.value = Lookup.Idle
        }
    }

    fun requestCcwCode() {
        requesting.value = true
        ccwError.value = null
        // Captures the name at request time so the result can be matched against whatever the
        // field holds when the response arrives.
        val name = trimmed
        scope.launch {
            runCatching {
                kcJson.decodeFromJsonElement(
                    CcwChallenge.serializer(),
                    graph.api.post("/auth/password-reset/ccw/request", buildJsonObject { put("username", name) }),
                )
            }.onSuccess { res ->
                if (username.value.trim() == name) {
                    // Applied only if the field still holds the requested name; otherwise the
                    // challenge is dropped and the sheet stays in Appeal mode.
                    challenge.value = res
                    mode.value = ResetMode.Ccw
                }
            }.onFailure { e ->
                ccwError.value = userMessage(e)
            }
            // Cleared on success, on failure and on a discarded result alike, so the button never
            // stays in its loading state.
            requesting.value = false
        }
    }

    // Passes the current trimmed name together with the shared states, so each call reads the
    // latest code and password at the moment it runs.
    suspend fun tryConfirm() = confirmOnce(challenge, confirming, graph, trimmed, newPassword, autoVerify, ccwDone, ccwError)

    // Fixed-interval retry while auto-verify mode is on, with no attempt cap; it skips
    // /confirm while a previous attempt is still in flight (`confirming` guard).
    LaunchedEffect(autoVerify.value, ccwDone.value) {
        // Keyed on both flags: a success flips ccwDone, which restarts the effect and makes it
        // exit here at once.
        if (!autoVerify.value || ccwDone.value) return@LaunchedEffect
        while (true) {
            delay(5000)
            // The sleep comes first, so the first retry happens 5 s after the 404 that turned
            // auto-verify on. If a manual attempt is still running at that tick, this round is
            // skipped.
            if (!confirming.value) tryConfirm()
            // Checked after each attempt so the loop stops as soon as confirmOnce reports success
            // or a non-404 error.
            if (!autoVerify.value || ccwDone.value) break
        }
    }

    fun launchAppeal() {
        // Takes the field values as they are at tap time; edits made while the request is in
        // flight do not change what is sent.
        val send = submitAppeal(
            graph,
            trimmed,
            profileUrl.value,
            requestedPassword.value,
            reason.value,
            onStart = {
                submitting.value = true
                appealError.value = null
            },
            onEnd = { error ->
                submitting.value = false
                if (error == null) submitted.value = true else appealError.value = error
            },
        )
        scope.launch { send() }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.panel,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("找回密码", color = c.text, fontSize = 20.sp, fontWeight = FontWeight.W700)
            Text(
                "先输入用户名查一下账号。绑定了 CCW 的账号可以用验证码自助重置；没绑定的可以提交人工申诉。",
                color = c.muted,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )

            // The first matching case wins, so a format error hides any lookup status, and an
            // existing account shows one of two hints depending on ccwBound.
            val hint = when {
                usernameFormatError -> "用户名仅可使用英文字母、数字、下划线、点和短横线。"
                lookup.value == Lookup.Checking -> "正在查询账号…"
                lookup.value == Lookup.Missing -> "没有找到这个账号，检查一下拼写。"
                lookup.value == Lookup.Exists && ccwBound.value -> "找到了 · 已绑定 CCW，可以用验证码自助重置。"
                lookup.value == Lookup.Exists -> "找到了 · 没有绑定 CCW，请提交人工申诉。"
                else -> null
            }

            AuthField(
                label = "用户名",
                value = username.value,
                onValueChange = { username.value = it },
                placeholder = "输入你的用户名",
                leadingIcon = KcIcons.profile,
                helper = hint,
                keyboardType = KeyboardType.Ascii,
            )

            // After a successful reset, only the success alert and the back-to-login button remain
            // below the username field; onReset receives the name that was reset.
            if (ccwDone.value) {
                AuthAlert("密码已重置，用新密码登录吧。", c.ok)
                BlockButton(label = "回去登录", loading = false, primary = true, onClick = { onReset(trimmed) }, enabled = true)
                return@Column
            }

            val challengeInfo = challenge.value
            // Both checks are needed because "改用人工申诉" sets mode back to Appeal but keeps the
            // challenge.
            if (mode.value == ResetMode.Ccw && challengeInfo != null) {
                StepCard(step = "1", title = "复制验证码") {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable {
                            clipboard.setText(AnnotatedString(challengeInfo.code))
                            copied.value = true
                            // Each tap starts its own 1.5 s timer, which then clears the "已复制"
                            // label.
                            scope.launch {
                                delay(1500)
                                copied.value = false
                            }
                        },
                    ) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(9.dp))
                                .background(c.fill)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(challengeInfo.code, color = c.onFill, fontSize = 17.sp, fontWeight = FontWeight.W700, letterSpacing = 2.sp)
                        }
                        Text(
                            if (copied.value) "已复制" else "点按复制",
                            color = if (copied.value) c.ok else c.muted,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 10.dp).weight(1f),
                        )
                    }
                }
                StepCard(step = "2", title = "到 CCW 作品下发一条评论，内容就是这个验证码") {
                    LinkText("打开要评论的作品", onClick = { uriHandler.openUri(challengeInfo.commentUrl) })
                }
                StepCard(step = "3", title = "设置新密码") {
                    AuthField(
                        label = "新密码",
                        value = newPassword.value,
                        onValueChange = { newPassword.value = it },
                        placeholder = "至少 6 位",
                        leadingIcon = KcIcons.lock,
                        isPassword = true,
                    )
                }
                // Shown in the warning color while auto-verify is retrying, because the 404
                // message there is progress rather than a failure.
                ccwError.value?.let { AuthAlert(it, if (autoVerify.value) c.warn else c.danger) }
                BlockButton(
                    label = if (confirming.value) "正在验证…" else "我已评论，完成重置",
                    loading = confirming.value,
                    primary = false,
                    onClick = {
                        if (newPassword.value.length < 6) ccwError.value = "新密码至少 6 位"
                        else {
                            ccwError.value = null
                            scope.launch { tryConfirm() }
                        }
                    },
                    enabled = true,
                )
                // Turning autoVerify off here ends the retry loop at its next check and re-shows
                // the request button and the collapsed appeal form.
                LinkText(
                    "改用人工申诉",
                    onClick = {
                        mode.value = ResetMode.Appeal
                        autoVerify.value = false
                    },
                )
            } else {
                // For a CCW-bound account, this branch shows the code-request button with the
                // appeal form collapsed under a link. An unbound existing account gets the
                // expanded form further down, and a submitted appeal replaces both with a
                // confirmation.
                if (lookup.value == Lookup.Exists && ccwBound.value && mode.value == ResetMode.Appeal && !submitted.value) {
                    ccwError.value?.let { AuthAlert(it, c.danger) }
                    BlockButton(
                        label = if (requesting.value) "正在获取验证码…" else "用 CCW 验证码重置",
                        loading = requesting.value,
                        primary = true,
                        onClick = { requestCcwCode() },
                        enabled = true,
                    )
                    // The non-null collapsedLabel makes AppealForm start collapsed, so the code
                    // path stays the main action.
                    AppealForm(
                        profileUrl = profileUrl.value,
                        onProfileUrlChange = { profileUrl.value = it },
                        requestedPassword = requestedPassword.value,
                        onRequestedPasswordChange = { requestedPassword.value = it },
                        reason = reason.value,
                        onReasonChange = { reason.value = it },
                        submitting = submitting.value,
                        error = appealError.value,
                        collapsedLabel = "不方便评论？提交人工申诉",
                        onSubmit = { launchAppeal() },
                    )
                } else if (submitted.value) {
                    AuthAlert("申诉已提交。管理员核对你的 CCW 主页后会处理，通过后用你填写的新密码登录。", c.ok)
                } else if (lookup.value == Lookup.Exists) {
                    AppealForm(
                        profileUrl = profileUrl.value,
                        onProfileUrlChange = { profileUrl.value = it },
                        requestedPassword = requestedPassword.value,
                        onRequestedPasswordChange = { requestedPassword.value = it },
                        reason = reason.value,
                        onReasonChange = { reason.value = it },
                        submitting = submitting.value,
                        error = appealError.value,
                        collapsedLabel = null,
                        onSubmit = { launchAppeal() },
                    )
                }
            }
        }
    }
}

// One /confirm attempt for [name] with the current challenge code and new password. A 404 means
// the comment is not seen yet and turns on auto-verify, whose loop in the sheet retries.
internal suspend fun confirmOnce(
    challenge: MutableState<CcwChallenge?>,
    confirming: MutableState<Boolean>,
    graph: AppGraph,
    name: String,
    newPassword: MutableState<String>,
    autoVerify: MutableState<Boolean>,
    ccwDone: MutableState<Boolean>,
    ccwError: MutableState<String?>,
) {
        // With no challenge it returns before touching confirming, so a retry tick after the
        // challenge is cleared does nothing.
        val code = challenge.value?.code ?: return
        // Set for the whole request; the retry loop reads it to avoid overlapping calls, and the
        // button shows "正在验证…" meanwhile.
        confirming.value = true
        runCatching {
            graph.api.post("/auth/password-reset/ccw/confirm", buildJsonObject {
                put("username", name)
                put("code", code)
                put("new_password", newPassword.value)
            })
        }.onSuccess {
            // A successful post ends auto-verify and sets ccwDone, which both stops the retry
            // effect and switches the sheet to its success view.
            autoVerify.value = false
            ccwDone.value = true
            ccwError.value = null
        }.onFailure { e ->
            if (e is ApiException && e.status == 404) {
                // Comment not detected yet: switch to auto-verify mode, which starts the
                // five-second retry loop in the sheet.
                ccwError.value = "暂未在评论区检测到验证码，已开启每 5 秒自动重试；确认评论发送成功后会自动完成重置。"
                // Setting an already-true flag changes no key, so later 404s keep the running loop
                // going instead of restarting its 5 s wait.
                autoVerify.value = true
            } else {
                // Any other failure stops retrying and shows the mapped message in the danger
                // color.
                autoVerify.value = false
                ccwError.value = userMessage(e)
            }
        }
        // Reset after either outcome so the next manual tap or loop tick can run.
        confirming.value = false
}

// Validates the appeal fields, then submits the appeal; onEnd gets null on success or
// the message to show otherwise.
private fun submitAppeal(
    graph: AppGraph,
    username: String,
    profileUrl: String,
    password: String,
    reason: String,
    onStart: () -> Unit,
    onEnd: (String?) -> Unit,
): suspend () -> Unit = {
    val url = profileUrl.trim()
    val invalid = when {
        // The checks run in this order and only the first failure is reported. A bad URL together
        // with a short password shows only the URL message.
        !CcwProfilePattern.matches(url) -> "CCW 主页地址的格式是 https://www.ccw.site/student/xxxx"
        // The password length is counted untrimmed, and the password is sent untrimmed; only the
        // URL and the reason are trimmed.
        password.length < 6 -> "新密码至少 6 位"
        reason.trim().length < 10 -> "情况说明至少 10 个字"
        else -> null
    }
    if (invalid != null) {
        // A validation failure goes straight to onEnd without onStart, so the submitting spinner
        // never appears for it.
        onEnd(invalid)
    } else {
        // onStart runs only when the fields pass, after which exactly one onEnd follows from the
        // request outcome.
        onStart()
        runCatching {
            graph.api.post("/auth/password-reset-requests", buildJsonObject {
                put("username", username)
                put("ccw_profile_url", url)
                put("requested_password", password)
                put("reason", reason.trim())
            })
        }.onSuccess {
            // A null result tells the sheet to replace the form with the submitted confirmation.
            onEnd(null)
        }.onFailure { e ->
            onEnd(userMessage(e))
        }
    }
}

@Composable
private fun AppealForm(
    profileUrl: String,
    onProfileUrlChange: (String) -> Unit,
    requestedPassword: String,
    onRequestedPasswordChange: (String) -> Unit,
    reason: String,
    onReasonChange: (String) -> Unit,
    submitting: Boolean,
    error: String?,
    collapsedLabel: String?,
    onSubmit: () -> Unit,
) {
    val c = KcTheme.colors
    // Starts expanded when no collapsedLabel is given. This is remembered without a key, so once
    // expanded it stays open for as long as this call stays in the composition.
    var expanded by remember { mutableStateOf(collapsedLabel == null) }

    if (!expanded) {
        // Collapsed, the form shows only this link; tapping it expands the form in place.
        LinkText(collapsedLabel ?: "", onClick = { expanded = true })
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("人工申诉", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.W600)
        // The format hint appears only for non-blank input that fails CcwProfilePattern, so an
        // empty field shows the explanation instead of an error.
        AuthField(
            label = "CCW 主页",
            value = profileUrl,
            onValueChange = onProfileUrlChange,
            placeholder = "https://www.ccw.site/student/…",
            leadingIcon = KcIcons.link,
            keyboardType = KeyboardType.Uri,
            helper = if (profileUrl.isNotBlank() && !CcwProfilePattern.matches(profileUrl.trim()))
                "格式：https://www.ccw.site/student/xxxx"
            else "管理员用它核对你是不是账号的主人。",
        )
        AuthField(
            label = "新密码",
            value = requestedPassword,
            onValueChange = onRequestedPasswordChange,
            placeholder = "审核通过后生效，至少 6 位",
            leadingIcon = KcIcons.lock,
            isPassword = true,
        )
        // Input beyond 2000 characters is cut off before it reaches the caller, which keeps the
        // reason within that length.
        AuthField(
            label = "情况说明",
            value = reason,
            onValueChange = { onReasonChange(it.take(2000)) },
            placeholder = "说说账号的情况，至少 10 个字",
            leadingIcon = KcIcons.edit,
        )
        if (error != null) AuthAlert(error, c.danger)
        // Stays enabled while submitting; the loading flag only changes the label and indicator.
        BlockButton(
            label = if (submitting) "正在提交…" else "提交申诉",
            loading = submitting,
            primary = false,
            onClick = onSubmit,
            enabled = true,
        )
    }
}

/**
 * The plain reset form: [title], the username, the verification code and the new password, and
 * the [buttonText] button, which runs [onSubmit] while [enabled].
 */
@Composable
internal fun ForgotPasswordContent(
    username: String,
    onUsernameChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    enabled: Boolean,
    title: String,
    buttonText: String,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(title, color = KcTheme.colors.text, fontSize = 15.sp, fontWeight = FontWeight.W600)
        AuthField(label = "用户名", value = username, onValueChange = onUsernameChange, placeholder = "输入你的用户名", leadingIcon = KcIcons.profile, keyboardType = KeyboardType.Ascii)
        AuthField(label = "验证码", value = code, onValueChange = onCodeChange, placeholder = "输入验证码", leadingIcon = KcIcons.hash, keyboardType = KeyboardType.Ascii)
        // The keyboard action submits only while enabled, the same gate that the button below
        // uses.
        AuthField(label = "新密码", value = password, onValueChange = onPasswordChange, placeholder = "至少 6 位", leadingIcon = KcIcons.lock, isPassword = true, isLast = true, onDone = { if (enabled) onSubmit() })
        BlockButton(label = buttonText, loading = false, primary = true, onClick = onSubmit, enabled = enabled)
    }
}

@Composable
private fun StepCard(step: String, title: String, content: @Composable () -> Unit) {
    val c = KcTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // Clipping before background and border keeps the fill inside the same 14 dp rounded shape
    // that the border outlines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.panelMuted)
            .border(1.dp, c.border, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 22 dp circle, so one- or two-character step labels sit centered in the same
            // badge size.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(c.fill),
                contentAlignment = Alignment.Center,
            ) {
                Text(step, color = c.onFill, fontSize = 12.sp, fontWeight = FontWeight.W700)
            }
            Text(title, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.W600, modifier = Modifier.padding(start = 10.dp))
        }
        content()
    }
}

@Composable
fun LinkText(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val c = KcTheme.colors
    // Clipping before clickable keeps the press ripple inside the rounded corners; the padding
    // sits inside the clickable area and so enlarges the touch target.
    Text(
        text,
        color = c.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.W500,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
    )
}
