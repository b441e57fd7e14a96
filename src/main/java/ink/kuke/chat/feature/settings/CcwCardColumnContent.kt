/*
 * Renders the account-binding card for a profile's CCW link, choosing between a linked view and a
 * binding flow by the `bound` flag. The class only holds the values and shared mutable states that
 * its single `invoke` composable reads while drawing. In the linked view it shows profile data and
 * stats, and offers refresh, overwrite and unlink. The unlinked view walks through a
 * verification-code challenge kept in `challenge`. Each network action goes through `runCcwAction`
 * with the shared `busy` flag, so the buttons gated on `busy` stay disabled while one action runs.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * The `MutableState` fields are owned by the caller and written from here: `confirm` receives a
 * pending action key, `challenge` holds the current challenge JSON, and `busy` is the gate that
 * `runCcwAction` receives.
 */
internal class CcwCardColumnContent(
    private val bound: Boolean,
    private val profile: MyProfile,
    private val type: KcType,
    private val colors: KcColors,
    private val toast: ToastState,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val onChanged: () -> Unit,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<String?>,
    private val challenge: MutableState<JsonObject?>,
    private val loadingChallenge: MutableState<Boolean>,
) {
    /**
     * Being an extension on `ColumnScope`, this can only be invoked inside a column scope; the
     * whole card lives in its own padded inner `Column`.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (bound) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no CCW name, the avatar falls back to the letter "C"; the profile id is
                    // passed as well.
                    Avatar(profile.ccwAvatarUrl, profile.ccwName ?: "C", profile.id, size = 52.dp)
                    Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // The name falls back to the student oid, then to an empty string, so a
                        // profile missing both shows a blank title.
                        Text(profile.ccwName ?: profile.ccwStudentOid.orEmpty(), style = type.title, color = colors.text, maxLines = 1)
                        Text(profile.ccwBio.orEmpty().ifBlank { "没有公开简介" }, style = type.caption, color = colors.muted, maxLines = 1)
                    }
                }
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each of the four stat cells takes `weight(1f)`, so each gets an equal
                    // quarter of the row width; `compact` formats each count.
                    listOf(
                        "粉丝" to profile.ccwFollowerCount,
                        "获赞" to profile.ccwLikeCount,
                        "作品" to profile.ccwCreationCount,
                        "浏览" to profile.ccwViewCount,
                    ).forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted).padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(compact(value), style = type.rowTitle, color = colors.text, fontWeight = FontWeight.W600)
                            Text(label, style = type.caption, color = colors.muted)
                        }
                    }
                }
                Text("资料同步于 ${chinaTime(profile.ccwSyncedAt)}", Modifier.padding(top = 10.dp), style = type.caption, color = colors.muted)
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton("打开 CCW 主页", { openExternal(context, "https://www.ccw.site/student/${profile.ccwStudentOid}") }, Modifier.weight(1f))
                    // Refresh is disabled while `busy` is true, so it cannot start a second action
                    // over a running one.
                    SecondaryButton("刷新数据", { runCcwAction(scope, busy, toast, CcwRefreshAction(graph, toast, scope, onChanged)) }, Modifier.weight(1f), enabled = !busy.value)
                }
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Both buttons only set `confirm` to "sync" or "unbind"; nothing in this code
                    // runs the overwrite or the unlink itself.
                    SecondaryButton("用 CCW 资料覆盖", { confirm.value = "sync" }, Modifier.weight(1f))
                    SecondaryButton("解绑", { confirm.value = "unbind" }, Modifier.weight(1f), danger = true)
                }
            } else {
                Text("绑定后可以同步 CCW 资料，并在忘记密码时自助找回。", style = type.secondary, color = colors.muted)
                Spacer(Modifier.height(10.dp))
                listOf("生成验证码", "用你的 CCW 账号，把验证码发到指定作品的评论区", "系统每 5 秒自动检查一次，检测到就绑定成功").forEachIndexed { index, step ->
                    Text("${index + 1}. $step", Modifier.padding(vertical = 2.dp), style = type.secondary, color = colors.text)
                }
                // The challenge is read once into `current`, so every check below sees the same
                // snapshot during this composition.
                val current = challenge.value
                val status = current?.string("status")
                // The code box is hidden only for "expired". For example, "verified" shows the
                // success line, while "conflict" or any other status shows the validity time and
                // the auto-check note.
                if (current != null && status != "expired") {
                    Spacer(Modifier.height(12.dp))
                    CodeBox(current?.string("code").orEmpty(), toast)
                    Text(
                        if (status == "verified") "绑定成功，资料马上刷新" else "${chinaTime(current?.string("expires_at"))} 前有效 · 正在自动检查",
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        style = type.caption,
                        color = colors.muted,
                        textAlign = TextAlign.Center,
                    )
                }
                // This warning depends only on status, so a "conflict" challenge shows both the
                // code box and this line.
                if (status == "conflict") Text("这个 CCW 账号已经绑定了其他 KukeChat 账号。", Modifier.padding(top = 8.dp), style = type.caption, color = colors.warn)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The label switches once a challenge exists, and the spinner shows while
                    // either `busy` or `loadingChallenge` is set.
                    PrimaryButton(
                        if (current == null) "生成验证码" else "重新生成验证码",
                        { runCcwAction(scope, busy, toast, CcwGenerateCodeAction(graph, onChanged, challenge)) },
                        Modifier.weight(1f),
                        loading = busy.value || loadingChallenge.value,
                    )
                    // The link button appears only when the challenge carries a `creation_url`.
                    current?.string("creation_url")?.let { url ->
                        SecondaryButton("打开评论作品", { openExternal(context, url) })
                    }
                }
                // Manual checking is offered whenever a challenge exists, including an expired
                // one, and is disabled while `busy` is set.
                if (current != null) {
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton("立即检查", { runCcwAction(scope, busy, toast, CcwCheckAction(graph, onChanged, challenge)) }, Modifier.fillMaxWidth(), enabled = !busy.value)
                }
            }
        }
    }
}
