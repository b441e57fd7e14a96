/*
 * Keeps one authenticated WebSocket to the chat server open while the app wants it, and
 * republishes each JSON frame as a RealtimeEvent. Callers control it with start, stop and nudge.
 * connect opens a socket and sets Connecting. The Listener moves the state to Connected and starts
 * the heartbeat. dropped and scheduleRetry then either retry after a backoff or go Idle. The
 * socket field is the shared reference point: every callback and the heartbeat compare their own
 * socket with it by identity, and a socket that no longer matches is ignored.
 */
package ink.kuke.chat.core.realtime

import android.util.Log
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.core.net.kcJson
import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket connection using the `features=self` frame mode, driving the
 * [ConnectionState] model.
 *
 * Behaviour:
 * - 25 s heartbeat: send "ping", require "pong" within [PONG_TIMEOUT_MS].
 * - Drop reconnect: exponential 1 s → 30 s plus up to 0.5 s jitter, reset
 *   when a socket opens.
 * - Close 1008: terminal; stop reconnecting, go Idle and notify [onAuthLost].
 * - [nudge] bypasses Waiting/Idle with an immediate reconnect, and pings an
 *   already connected link instead of replacing it.
 */
class RealtimeClient(
    private val http: OkHttpClient,
    private val tokenProvider: () -> String?,
    private val onAuthLost: (reason: String?) -> Unit,
) {
    /**
     * SupervisorJob keeps a failing retry or heartbeat coroutine from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Frames are published with tryEmit, so once 256 events are buffered behind the slowest
     * collector, new ones are dropped.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<RealtimeEvent> = _events.asSharedFlow()

    private val _state = MutableStateFlow(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** Emits on each reconnect (not the initial connection). */
    private val _reconnected = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val reconnected: SharedFlow<Unit> = _reconnected.asSharedFlow()

    /**
     * Caller intent. stop, a 1008 close and account frames clear it. connect, scheduleRetry, the
     * retry coroutine and nudge all check it.
     */
    @Volatile private var wanted = false
    /**
     * The current socket. Listener callbacks and the heartbeat compare against it by identity.
     */
    @Volatile private var socket: WebSocket? = null
    private var retry: Job? = null
    private var heartbeat: Job? = null
    /**
     * The backoff exponent. onOpen and nudge reset it to 0.
     */
    private var attempt = 0
    /**
     * Lets onOpen tell the first successful open apart from later ones, so only reconnects emit on
     * reconnected.
     */
    private var hadConnection = false
    /**
     * Set on open and on each "pong". The heartbeat compares it with the time it sent its ping.
     */
    @Volatile private var lastPongAt = 0L

    fun start() {
        wanted = true
        // Skips connecting when a socket exists, a retry is pending or a connect is already in
        // flight.
        if (socket == null && retry?.isActive != true && _state.value != ConnectionState.Connecting) connect()
    }

    fun stop() {
        wanted = false
        retry?.cancel()
        heartbeat?.cancel()
        socket?.close(1000, null)
        // Clearing socket before onClosed arrives makes dropped treat that close as stale, so no
        // retry is scheduled.
        socket = null
        _state.value = ConnectionState.Idle
    }

    fun nudge() {
        if (!wanted) return
        when (_state.value) {
            // The resulting "pong" refreshes lastPongAt.
            ConnectionState.Connected -> socket?.send("ping")
            ConnectionState.Connecting -> Unit
            ConnectionState.Waiting, ConnectionState.Idle -> {
                // Drops any pending backoff and restarts the exponent.
                retry?.cancel(); attempt = 0; connect()
            }
        }
    }

    fun sendTyping(conversationId: Long) {
        // Does nothing while there is no socket.
        socket?.send("""{"type":"typing","conversation_id":$conversationId}""")
    }

    private fun connect() {
        val token = tokenProvider()
        // With no token no retry is scheduled; the client stays Idle until start or nudge runs
        // again.
        if (!wanted || token.isNullOrBlank()) { _state.value = ConnectionState.Idle; return }
        // Reassigning socket below makes any late callbacks from the old socket stale.
        socket?.cancel()
        _state.value = ConnectionState.Connecting
        // If the endpoint already has a query string, the token is appended with '&'.
        val sep = if ('?' in Endpoints.ws) '&' else '?'
        val url = Endpoints.ws + sep + "token=" + URLEncoder.encode(token, "UTF-8") + "&features=self"
        socket = http.newWebSocket(Request.Builder().url(url).build(), Listener())
    }

    private fun dropped(ws: WebSocket, code: Int) {
        // Only the first caller that still matches the socket gets past this, so a single drop
        // yields a single retry.
        synchronized(this) {
            if (ws !== socket) return // stale socket from an old attempt
            socket = null
        }
        Log.i(TAG, "dropped code=$code")
        heartbeat?.cancel()
        // A 1008 close is terminal.
        if (code == 1008) {
            wanted = false
            _state.value = ConnectionState.Idle
            onAuthLost(null)
            return
        }
        scheduleRetry()
    }

    private fun scheduleRetry() {
        if (!wanted) { _state.value = ConnectionState.Idle; return }
        _state.value = ConnectionState.Waiting
        // For example, attempt 2 gives 4000 ms, attempt 5 gives 32000 ms capped to 30000 ms, and
        // larger attempts stay at the cap; 0–499 ms of jitter is then added.
        val backoff = minOf(1000L shl minOf(attempt, 5), 30_000L) +
            Random.nextLong(0, 500) // 0–0.5 s jitter
        attempt++
        retry?.cancel()
        retry = scope.launch {
            delay(backoff)
            // Checked again because stop may have run during the delay.
            if (wanted) connect()
        }
    }

    private fun startHeartbeat(ws: WebSocket) {
        heartbeat?.cancel()
        heartbeat = scope.launch {
            // The loop ends once this socket is replaced or cleared.
            while (isActive && ws === socket) {
                delay(PING_INTERVAL_MS)
                val sentAt = System.currentTimeMillis()
                // send returns false once the socket is closing, so the heartbeat exits and leaves
                // the close callbacks to call dropped.
                if (!ws.send("ping")) return@launch
                delay(PONG_TIMEOUT_MS)
                // No pong newer than the ping we just sent → half-open link.
                if (lastPongAt < sentAt && ws === socket) {
                    // dropped runs at once; a later onFailure for this socket finds socket null
                    // and is ignored.
                    ws.cancel()
                    dropped(ws, code = 0)
                    return@launch
                }
            }
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Ignores opens from sockets that have already been replaced.
            if (webSocket !== socket) return
            attempt = 0
            lastPongAt = System.currentTimeMillis()
            Log.i(TAG, "connected")
            _state.value = ConnectionState.Connected
            if (hadConnection) _reconnected.tryEmit(Unit)
            hadConnection = true
            startHeartbeat(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "pong") {
                lastPongAt = System.currentTimeMillis()
                Log.d(TAG, "pong")
                return
            }
            // Frames that are not JSON, or not JSON objects, are dropped silently.
            val frame = runCatching { kcJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return
            val type = frame["type"]?.jsonPrimitive?.contentOrNull ?: return
            val data = frame["data"] as? JsonObject ?: JsonObject(emptyMap())
            when (type) {
                "account.suspended", "auth.password_reset" -> {
                    // Clearing wanted means the server's later close goes Idle instead of
                    // retrying; the frame is still emitted below.
                    wanted = false
                    onAuthLost(type)
                }
            }
            _events.tryEmit(RealtimeEvent(type, data))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "server closing code=$code reason=$reason")
            // Echoes the server's close code. The client reacts in onClosed, not here.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, code)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d(TAG, "socket failure: ${t.message}")
            // Passes the HTTP status of a failed upgrade, or 0 when there is no response, so only
            // onClosed can deliver 1008.
            dropped(webSocket, response?.code ?: 0)
        }
    }

    companion object {
        private const val TAG = "KcRealtime"
        /**
         * A ping every 25 s, and a pong is due within 10 s of it.
         */
        private const val PING_INTERVAL_MS = 25_000L
        private const val PONG_TIMEOUT_MS = 10_000L
    }
}
