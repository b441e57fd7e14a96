package ink.kuke.chat

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.activity.ComponentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.feature.appearance.AppearanceStore
import ink.kuke.chat.feature.appearance.LocalAppearance
import ink.kuke.chat.feature.appearance.resolve
import ink.kuke.chat.feature.auth.LoginScreen
import ink.kuke.chat.feature.invite.InviteLinks
import ink.kuke.chat.feature.settings.UpdateHost
import ink.kuke.chat.service.CatchUpWorker
import ink.kuke.chat.service.Notifier
import ink.kuke.chat.service.RealtimeService
import ink.kuke.chat.ui.shell.MainShell
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KukeTheme

/**
 * The single activity.
 *
 * It installs the splash screen and keeps it up until the stored session has been checked. After
 * that the session state picks login or the main shell.
 *
 * The open-this-conversation extra from a notification and invite links opened with a VIEW intent
 * are both read here, on creation and on every new intent.
 */
class MainActivity : ComponentActivity() {

    /** Held true once the first frame can be drawn, which dismisses the splash. */
    private var ready = false

    /** The conversation a notification asked to open, consumed by [MainShell]. */
    private var pendingConversation by mutableStateOf<Long?>(null)

    /** The invite token from a VIEW link, consumed by [MainShell]. */
    private var pendingInvite by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash has to be installed before super.onCreate.
        val splash = installSplashScreen()
        // The splash polls this condition before each frame, so ready can be a plain field rather
        // than Compose state; the splash stays up until the load effect below sets it.
        splash.setKeepOnScreenCondition { !ready }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        readIntent(intent)

        val graph = (application as KukeApp).graph
        setContent {
            val store = remember { AppearanceStore.shared(this) }
            val state by store.state.collectAsStateWithLifecycle()
            val resolved = state.resolve(isSystemInDarkTheme())
            CompositionLocalProvider(LocalAppearance provides state) {
                KukeTheme(resolved.dark, resolved.accent, resolved.fontScale, resolved.colors) {
                var loaded by remember { mutableStateOf(false) }
                val session by graph.session.session.collectAsStateWithLifecycle()
                val signedOut by graph.signedOut.collectAsStateWithLifecycle()

                val notificationPermission =
                    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                        // Granted or not, there is nothing to do with the result.
                    }

                // Load the stored session once, then open the gate to draw.
                LaunchedEffect(Unit) {
                    // The session is loaded only when none is held yet, so an activity created
                    // again over a live graph skips the stored read.
                    if (graph.session.session.value == null) graph.session.load()
                    loaded = true
                    // Both flags flip together after the load, so the first drawn frame already
                    // picks login or the shell.
                    ready = true
                }

                // Once signed in, bring up the realtime link and ask for notification permission,
                // keyed on the session token.
                LaunchedEffect(session?.token) {
                    // A new token restarts this effect; signing out only returns early here and
                    // stops nothing that was started.
                    if (session == null) return@LaunchedEffect
                    RealtimeService.start(this@MainActivity)
                    CatchUpWorker.schedule(this@MainActivity)
                    graph.realtime.start()
                    // The notification permission only exists from API 33 on.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (!Notifier.canPost(this@MainActivity)) {
                            @Suppress("NewApi")
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }

                Box(Modifier.fillMaxSize().background(KcTheme.colors.list)) {
                    when {
                        // Nothing is drawn while loading, which the splash covers.
                        !loaded -> Unit // the splash is still up
                        // Signing in shows up through the session flow, so the callback has nothing to do.
                        session == null -> LoginScreen(graph, signedOut) { }
                        else -> MainShell(
                            graph = graph,
                            openConversation = pendingConversation,
                            onOpenHandled = { pendingConversation = null },
                            openInvite = pendingInvite,
                            onInviteHandled = { pendingInvite = null },
                        )
                    }
                    // The update card floats over either screen, inside the theme.
                    if (loaded) UpdateHost(graph)
                }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The pending values are Compose state, so a new intent reaches an already shown shell by
        // recomposition.
        readIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        (application as KukeApp).graph.realtime.nudge()
    }

    private fun readIntent(intent: Intent?) {
        // A missing extra reads as 0, and only positive ids are taken, so an intent without one
        // leaves an earlier pending conversation in place.
        val fromExtra = intent?.getLongExtra("kukechat_conversation_id", 0L) ?: 0L
        if (fromExtra > 0L) pendingConversation = fromExtra

        // Only VIEW intents are read for invites; a link that yields no token keeps any invite
        // already pending.
        if (intent?.action == Intent.ACTION_VIEW) InviteLinks.tokenOf(intent.dataString)?.let {
            pendingInvite = it
        }
    }
}
