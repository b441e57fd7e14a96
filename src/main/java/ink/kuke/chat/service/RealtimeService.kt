/*
 * Keeps the realtime connection alive as a foreground service and turns incoming events into
 * system notifications. onCreate posts the ongoing notification right away. Each start command
 * then loads the session, wires up the event collector, the state watcher and a default-network
 * callback only once, and asks the realtime client to start and the conversation list to refresh.
 * Message events pass through Notifier's filter before posting, and read events by the signed-in
 * user clear that conversation's notification. goForeground and watchState both use notification
 * id 1, so state changes replace the ongoing text in place.
 */
package ink.kuke.chat.service

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.realtime.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 前台常驻服务：维持 WebSocket 在后台存活，并把实时消息转成系统通知。
 *
 * - 网络恢复时主动 nudge 以加速重连。
 */
class RealtimeService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; the whole scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set once the listeners are wired, and acts as the flag that stops repeated start commands
     * from adding duplicate collectors.
     */
    private var collector: Job? = null
    /**
     * Assigned only when registration succeeded, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        // A service launched through startForegroundService must call startForeground soon after,
        // so this runs before any session work.
        goForeground("正在连接…")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as KukeApp
        val g = app.graph
        scope.launch {
            // Uses the in-memory session if present and otherwise loads it; with neither, the
            // service stops itself.
            val session = g.session.session.value ?: g.session.load()
            if (session == null) {
                stopSelf(); return@launch
            }
            // Locks on the service so two overlapping start commands cannot both see collector as
            // null. The nested launches become children of this startup coroutine.
            synchronized(this@RealtimeService) {
                if (collector == null) {
                    collector = launch { collectMessages() }
                    launch { watchState() }
                    watchNetwork()
                }
            }
            // Runs on every start command, not just the first, so each start re-triggers the
            // connection and the list refresh.
            g.realtime.start()
            g.conversations.refresh()
        }
        // 被系统以「sticky」方式重建：START_STICKY 表示被杀后重建但保留服务
        return START_STICKY
    }

    private suspend fun collectMessages() {
        val g = (application as KukeApp).graph
        g.realtime.events.collect { ev ->
            when (ev.type) {
                "message.created" -> {
                    // Events whose payload fails to decode as a Message are dropped silently.
                    val message = runCatching {
                        kcJson.decodeFromJsonElement(Message.serializer(), ev.data)
                    }.getOrNull() ?: return@collect
                    val selfId = g.session.session.value?.user?.id ?: return@collect
                    // Looks up the conversation locally first. If it is unknown, refreshes the
                    // list and searches the result, and gives up when it is still absent.
                    val conversation =
                        g.conversations.find(message.conversationId)
                            ?: g.conversations.refresh().getOrNull()
                                ?.firstOrNull { it.id == message.conversationId }
                            ?: return@collect
                    // True when the process lifecycle is at least STARTED, meaning some activity
                    // is visible.
                    val resumed =
                        ProcessLifecycleOwner.get().lifecycle.currentState
                            .isAtLeast(Lifecycle.State.STARTED)
                    val shouldNotify = Notifier.shouldNotify(
                        conversation = conversation,
                        message = message,
                        selfUserId = selfId,
                        visibleConversationId = g.conversations.visibleConversationId,
                        appResumed = resumed,
                    )
                    if (shouldNotify) {
                        // Reads the unread count after filtering and falls back to 1 if the
                        // conversation is no longer cached.
                        val unread = g.conversations.find(conversation.id)?.unreadCount ?: 1
                        Notifier.showMessage(this@RealtimeService, conversation, message, selfId, unread)
                        // Records the message for CatchUpWorker only after the notification has
                        // been posted.
                        CatchUpWorker.markNotified(this@RealtimeService, conversation.id, message.id)
                    }
                }
                "conversation.read" -> {
                    // Read events without a numeric conversation_id are ignored.
                    val convId = ev.data["conversation_id"]?.jsonPrimitive?.longOrNull
                        ?: return@collect
                    // 若是自己的阅读事件，清除对应通知
                    val readerId = ev.data["user_id"]?.jsonPrimitive?.longOrNull
                    val selfId = g.session.session.value?.user?.id
                    if (readerId == selfId) {
                        if (!g.conversations.isSelf(convId)) {
                            Notifier.cancel(this@RealtimeService, convId)
                        }
                    }
                }
            }
        }
    }

    private suspend fun watchState() {
        val g = (application as KukeApp).graph
        g.realtime.state.collect { state ->
            val text = when (state) {
                ConnectionState.Connected -> "已连接，新消息会第一时间提醒你"
                ConnectionState.Connecting, ConnectionState.Waiting -> "正在连接…"
                ConnectionState.Idle -> "连接已断开"
            }
            // Skips the update when Notifier.canPost returns false; the service keeps running
            // either way.
            if (Notifier.canPost(this)) {
                NotificationManagerCompat.from(this)
                    .notify(1, Notifier.serviceNotification(this, text))
            }
        }
    }

    private fun watchNetwork() {
        val g = (application as KukeApp).graph
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                g.realtime.nudge()
            }
        }
        // Registration failures are swallowed, which leaves networkCallback null and reconnection
        // entirely to the realtime client.
        runCatching { cm.registerDefaultNetworkCallback(cb) }.onSuccess {
            networkCallback = cb
        }
    }

    @SuppressLint("MissingPermission")
    private fun goForeground(text: String) {
        // API 34 and above pass the remote-messaging foreground service type; older levels pass 0.
        val serviceType = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        } else 0
        ServiceCompat.startForeground(
            this,
            1,
            Notifier.serviceNotification(this, text),
            serviceType,
        )
    }

    /**
     * Unregisters the callback before cancelling the scope, and ignores unregister errors so
     * teardown still finishes.
     */
    override fun onDestroy() {
        networkCallback?.let { cb ->
            runCatching {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb)
            }
        }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "KcRealtimeService"

        /**
         * Failures are logged instead of thrown, so callers never crash when the system refuses a
         * background start.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, RealtimeService::class.java),
                )
            } catch (throwable: Exception) {
                // ForegroundServiceStartNotAllowedException exists only from API 31, so the
                // version is checked before the type test.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    throwable is ForegroundServiceStartNotAllowedException
                ) {
                    Log.w(TAG, "Not allowed to start foreground service from background")
                } else {
                    Log.w(TAG, "Failed to start realtime service", throwable)
                }
            }
        }

        /**
         * Stopping the service leads to onDestroy, which releases the network callback and the
         * coroutines.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RealtimeService::class.java))
        }
    }
}
