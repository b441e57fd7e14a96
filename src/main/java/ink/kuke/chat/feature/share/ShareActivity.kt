/*
 * Receives shares from other apps. The share is parsed into a ShareModel obtained through
 * viewModels, so it outlives recreation. The content applies the shared appearance settings, then
 * checks the session: it loads a missing session once and finishes with a toast if the user is
 * still not signed in. Otherwise it shows ShareScreen, and closing or sending finishes the
 * activity, with the send outcome reported in a toast. A new intent reopens the model with force
 * set.
 */
package ink.kuke.chat.feature.share

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.KukeApp
import ink.kuke.chat.feature.appearance.AppearanceStore
import ink.kuke.chat.feature.appearance.LocalAppearance
import ink.kuke.chat.feature.appearance.resolve
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.theme.KukeTheme

/**
 * 接收其他应用的系统分享（SEND / SEND_MULTIPLE，也从分享快捷方式直达某个会话）：
 * 解析内容、选择收件人并发送，发完或关闭就结束。没有登录时提示先登录。
 */
class ShareActivity : ComponentActivity() {

    private val model: ShareModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity keeps the model, so the share is read only once.
        model.open(intent, force = false)
        val graph = (application as KukeApp).graph
        setContent {
            val store = remember { AppearanceStore.shared(this) }
            val state by store.state.collectAsStateWithLifecycle()
            val resolved = state.resolve(isSystemInDarkTheme())
            CompositionLocalProvider(LocalAppearance provides state) {
                KukeTheme(resolved.dark, resolved.accent, resolved.fontScale, resolved.colors) {
                    // The initial value is read from the current session, so a user who is already
                    // signed in sees the screen on the first frame without waiting for the effect.
                    var signedIn by remember { mutableStateOf(graph.session.session.value != null) }
                    LaunchedEffect(Unit) {
                        // The session is loaded only when none is held yet; the value is then read
                        // again to decide.
                        if (graph.session.session.value == null) graph.session.load()
                        signedIn = graph.session.session.value != null
                        if (!signedIn) {
                            toast(this@ShareActivity, "先登录 KukeChat 再分享")
                            finish()
                        }
                    }
                    if (signedIn) {
                        ShareScreen(model, onClose = { finish() }) { outcome ->
                            toast(
                                this@ShareActivity,
                                if (outcome.errors.isEmpty()) "已发送" else "已发送，${outcome.errors.first()}",
                            )
                            finish()
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this share instead of the one that started
        // the activity.
        setIntent(intent)
        // A new share replaces the one on screen, with its choices cleared.
        model.open(intent, force = true)
    }
}
