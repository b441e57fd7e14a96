/*
 * Draws the login and register form as a scrolling column whose inner column is at least as tall
 * as the space it is given. Every piece of form state is a MutableState owned by the caller. Each
 * field edit writes its own value and clears both the error text and the errored field, so any
 * keystroke dismisses the current error. The value of registerState picks which Collapsible
 * sections show, and their delays stagger the motion. The password field's IME action and the
 * submit button each build a SubmitAction from the same holders, and forgotState controls whether
 * ForgotPasswordSheet is shown.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import kotlinx.coroutines.CoroutineScope

/**
 * The scrollable form body of [LoginScreen], laid out inside its `BoxWithConstraints` so the form column
 * is at least as tall as the available height.
 */
@Composable
internal fun BoxWithConstraintsScope.narrowLoginBody(
    notice: String?,
    registerState: MutableState<Boolean>,
    focusRequesters: Map<FieldId, FocusRequester>,
    reduceMotion: Boolean,
    bringKeys: Map<FieldId, BringIntoViewRequester>,
    usernameState: MutableState<String>,
    focusManager: FocusManager,
    scene: BlockScene,
    scope: CoroutineScope,
    nicknameState: MutableState<String>,
    graph: AppGraph,
    onSignedIn: () -> Unit,
    forgotState: MutableState<Boolean>,
    colors: KcColors,
    errorState: MutableState<String?>,
    errorFieldState: MutableState<FieldId?>,
    focusedState: MutableState<FieldId?>,
    passwordState: MutableState<String>,
    busyState: MutableState<Boolean>,
    confirmState: MutableState<String>,
) {
    // Reading the value here subscribes this body to tab changes, so every branch below uses one
    // snapshot of the mode per recomposition.
    val register = registerState.value
    // Read here: the form column below cannot reach the BoxWithConstraints scope implicitly.
    val minHeight = maxHeight
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    ) {
        // heightIn comes before padding, so the 16 dp top and 26 dp bottom padding sit inside the
        // minimum height. The column is at least maxHeight tall, and its content area is at least
        // maxHeight minus 42 dp.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .padding(start = 22.dp, end = 22.dp, top = 16.dp, bottom = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A null notice adds nothing, and a non-null one shows in the warn color above the
            // tabs.
            if (notice != null) {
                Box(Modifier.padding(top = 8.dp, bottom = 8.dp), contentAlignment = Alignment.TopStart) {
                    AuthAlert(notice, colors.warn)
                }
            }
            // The tabs get the current mode and a SelectHandler built from the tab, error, focus
            // and focus-requester holders, so switching tabs is handled there rather than in this
            // body.
            AuthTabs(
                register,
                onSelect = SelectHandler(registerState, errorState, errorFieldState, focusedState, focusRequesters),
                reduceMotion = reduceMotion,
            )

            Spacer(Modifier.height(24.dp))

            // getValue throws if a key is absent, so focusRequesters and bringKeys must hold an
            // entry for every FieldId looked up here and in the section bodies. isError is true
            // only while errorFieldState names this field.
            AuthField(
                label = "用户名",
                value = usernameState.value,
                onValueChange = {
                    usernameState.value = it
                    errorState.value = null
                    errorFieldState.value = null
                },
                placeholder = if (register) "字母、数字、_ . -" else "输入用户名",
                leadingIcon = KcIcons.profile,
                keyboardType = KeyboardType.Ascii,
                isError = errorFieldState.value == FieldId.User,
                focusRequester = focusRequesters.getValue(FieldId.User),
                onFocusChange = focusOf(focusedState, FieldId.User),
                modifier = Modifier.bringIntoViewRequester(bringKeys.getValue(FieldId.User)),
            )

            // Register-only sections slide in and out with the tab switch.
            Collapsible(open = register, delayMs = if (register) 40 else 90, reduceMotion = reduceMotion) {
                // Opening the register tab shows the hint at 40 ms, the nickname at 70 ms and the
                // confirm field at 140 ms, top to bottom. Closing it hides the confirm field at 0
                // ms, the nickname at 50 ms and the hint at 90 ms, bottom to top.
                registerHintBody(colors = colors)
            }
            Collapsible(open = register, delayMs = if (register) 70 else 50, reduceMotion = reduceMotion) {
                // The nickname body gets the error holders too, so its own edits can clear the
                // shared error the same way the fields here do.
                nicknameBody(focusRequesters, bringKeys, nicknameState, focusedState, errorState, errorFieldState)
            }

            // The placeholder changes with the tab. The error highlight is driven by FieldId.Pass,
            // as the username field's is by FieldId.User.
            AuthField(
                label = "密码",
                value = passwordState.value,
                onValueChange = {
                    passwordState.value = it
                    errorState.value = null
                    errorFieldState.value = null
                },
                placeholder = if (register) "至少 6 位" else "输入密码",
                leadingIcon = KcIcons.lock,
                isPassword = true,
                showPasswordToggle = true,
                // On the login tab the password field is the last one, so its IME action submits.
                isLast = !register,
                onDone = SubmitAction(focusManager, scene, scope, busyState, usernameState, passwordState, registerState, confirmState, errorState, errorFieldState, focusRequesters, graph, nicknameState, onSignedIn),
                isError = errorFieldState.value == FieldId.Pass,
                focusRequester = focusRequesters.getValue(FieldId.Pass),
                onFocusChange = focusOf(focusedState, FieldId.Pass),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .bringIntoViewRequester(bringKeys.getValue(FieldId.Pass)),
            )

            // This section starts showing after 140 ms and starts hiding at once, so leaving the
            // register tab folds it first.
            Collapsible(open = register, delayMs = if (register) 140 else 0, reduceMotion = reduceMotion) {
                // The confirm body receives every holder that SubmitAction takes, along with
                // bringKeys.
                confirmPasswordBody(focusRequesters, bringKeys, usernameState, registerState, focusManager, scene, scope, nicknameState, graph, onSignedIn, confirmState, errorFieldState, focusedState, errorState, busyState, passwordState)
            }
            // Login-only section.
            Collapsible(open = !register, delayMs = if (register) 0 else 110, reduceMotion = reduceMotion) {
                // This is the mirror of the register-only sections. It appears after 110 ms on the
                // login tab and starts hiding at once when register is chosen.
                forgotRowBody(colors, forgotState)
            }

            // Reading the error here makes this body recompose when a submit sets it or an edit
            // clears it. It appears below all the fields, in the danger color.
            val error = errorState.value
            if (error != null) {
                AuthAlert(error, colors.danger, modifier = Modifier.padding(top = 14.dp))
            }

            val busy = busyState.value
            // The order of the branches matters. For example, busy=true with register=true must
            // match the first branch before the plain busy case, or the register busy label would
            // never show. busy=false with register=true falls to the third branch.
            val submitLabel = when {
                busy && register -> "正在创建…"
                busy -> "正在登录…"
                register -> "创建账号"
                else -> "登录"
            }
            // This runs the same submit call as the password field's IME action, so both paths
            // share one validation and request flow.
            BlockButton(
                label = submitLabel,
                loading = busy,
                primary = register,
                onClick = SubmitAction(focusManager, scene, scope, busyState, usernameState, passwordState, registerState, confirmState, errorState, errorFieldState, focusRequesters, graph, nicknameState, onSignedIn),
                modifier = Modifier.padding(top = 20.dp),
                reduceMotion = reduceMotion,
            )

            // The sheet is shown only while forgotState is true. Its dismiss callback just clears
            // the flag, and it starts from the current username text.
            if (forgotState.value) {
                ForgotPasswordSheet(
                    graph,
                    usernameState.value,
                    { forgotState.value = false },
                    { name ->
                        // Return to the login form with the recovered account name filled in.
                        forgotState.value = false
                        // Success writes the recovered name back to the username field and empties
                        // the password, so the form is left holding the new name and no password.
                        usernameState.value = name
                        passwordState.value = ""
                        errorState.value = null
                    },
                )
            }

            // Pushes the version line to the bottom when the form is shorter than the screen.
            Spacer(Modifier.weight(1f))
            // The version text is fixed, and it is centered across the full width below the
            // weighted spacer.
            Text(
                "NEXT · v2.0.10 · Android",
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                color = colors.subtle,
                fontSize = 11.5.sp,
                textAlign = TextAlign.Center,
                style = lineStyle(17.25f),
            )
        }
    }
}
