// Stand-in for the KukeChat API host (chat-api.service.example): the real server can't be had here.
// It answers the REST calls under /api/v1 and the realtime socket at /ws from state kept in memory,
// doing each call's work. Tests and the start run it on port 443 of the loopback address that the
// test JVM's hosts file gives the API host, with the build's TLS key pair.
package ink.kuke.chat.stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** An error answered as `{"detail":{"code":…,"message":…}}`, the shape the app's Api reads. */
class HttpError(val status: Int, val code: String?, override val message: String, val extra: JsonObject? = null) :
    Exception(message)

class StubServer private constructor() {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: Call.() -> Any?)

    private val routes = ArrayList<Route>()
    private val server = MockWebServer()
    private val ids = AtomicLong(1000)

    /** Per-area state, made on first use and dropped by [reset]. */
    val areas = HashMap<String, Any>()
    private val sockets = HashMap<Long, MutableList<WebSocket>>()

    val accounts: Accounts get() = area { Accounts(this) }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> area(noinline make: () -> T): T =
        synchronized(this) { areas.getOrPut(T::class.java.name, make) as T }

    fun nextId(): Long = ids.incrementAndGet()

    fun now(): String = Instant.now().toString()

    /** Registers [handler] for [method] and [pattern] (`/users/{id}`), relative to /api/v1. */
    fun handle(method: String, pattern: String, handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names, handler)
    }

    private fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath.removePrefix(API)
        return synchronized(this) {
            try {
                // A suspended caller's upgrade is refused as its REST calls are (403 account_suspended).
                if (path == "/ws") return@synchronized socket(url.queryParameter("token"))
                val (route, match) = routes.asSequence()
                    .filter { it.method == request.method }
                    .mapNotNull { r -> r.pattern.find(path)?.let { r to it } }
                    // A literal segment wins over a {parameter} (`/users/search` before `/users/{id}`).
                    .minByOrNull { it.first.names.size } ?: throw HttpError(404, "not_found", "没有这个接口：${request.method} $path")
                val call = Call(this, request, route.names.zip(match.groupValues.drop(1)).toMap())
                deviceBan(call)?.let { throw it }
                respond(200, route.handler(call))
            } catch (e: HttpError) {
                val detail = buildJsonObject {
                    put("code", e.code)
                    put("message", e.message)
                    e.extra?.forEach { (k, v) -> put(k, v) }
                }
                respond(e.status, buildJsonObject { put("detail", detail) })
            }
        }
    }

    private fun respond(status: Int, body: Any?): MockResponse {
        val text = when (body) {
            null, Unit -> "{}"
            is JsonElement -> body.toString()
            is MockResponse -> return body
            else -> body.toString()
        }
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(text)
    }

    private fun socket(token: String?): MockResponse {
        val user = synchronized(this) { token?.let { accounts.userOf(it) } }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // An unknown or revoked token is refused with the policy-violation close code.
                if (user == null) { webSocket.close(1008, "invalid token"); return }
                synchronized(this@StubServer) { sockets.getOrPut(user.id) { ArrayList() } += webSocket }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "ping") { webSocket.send("pong"); return }
                val frame = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                val type = frame["type"]?.jsonPrimitive?.contentOrNull ?: return
                synchronized(this@StubServer) { frameHandlers[type]?.invoke(user ?: return, frame) }
            }

            // The app's close is answered, which ends the socket on both sides.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                forget(webSocket)
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)
        })
    }

    private fun forget(webSocket: WebSocket) = synchronized(this) { sockets.values.forEach { it.remove(webSocket) } }

    /** Called after each message is posted, for other areas' side effects (intimacy, spark…). */
    val afterPost = ArrayList<(Conv, StubMessage) -> Unit>()

    /** Handlers for frames the app sends up the socket (`{"type":"typing",…}`), by type. */
    val frameHandlers = HashMap<String, (Account, JsonObject) -> Unit>()

    /** Sends a realtime event to every open socket of [userId]. */
    fun push(userId: Long, type: String, data: JsonObject) {
        val frame = buildJsonObject { put("type", type); put("data", data) }.toString()
        synchronized(this) { sockets[userId]?.toList() }?.forEach { it.send(frame) }
    }

    fun connected(userId: Long): Boolean = synchronized(this) { sockets[userId]?.isNotEmpty() == true }

    /** Closes [userId]'s sockets with [code] (1008 tells the app its sign-in is gone). */
    fun disconnect(userId: Long, code: Int = 1001) {
        synchronized(this) { sockets.remove(userId) }?.forEach { it.close(code, null) }
    }

    /** Forgets all state and closes every socket; the routes stay. */
    fun reset() {
        val open = synchronized(this) {
            areas.clear()
            sockets.values.flatten().also { sockets.clear() }
        }
        open.forEach { it.close(1001, null) }
    }

    private fun start() {
        installAll()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("kuke.stub.keystore", "target/tls/server.p12")).inputStream().use {
            store.load(it, PASSWORD.toCharArray())
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.useHttps(tls.socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = this@StubServer.dispatch(request)
        }
        // Binds where the test JVM's hosts file points the API host (127.0.0.1 unless a checkout says otherwise).
        server.start(InetAddress.getByName("chat-api.service.example"), PORT)
    }

    /** Each area of the API adds its routes here. */
    private fun installAll() {
        installAccounts()
        installConversations()
        installGroups()
        installGroupFiles()
        installGroupPlus()
        installSelfChat()
        installSocial()
        installMessages()
        installPolls()
        installStickers()
        installAppUpdates()
        installWallet()
        installRedPackets()
        installShop()
        installGifts()
        installLevels()
        installFeed()
        installHome()
        installTeamup()
        installTasks()
        installBots()
        installJury()
        installSettings()
    }

    companion object {
        const val API = "/api/v1"
        const val PORT = 443
        private const val PASSWORD = "changeit"
        private var running: StubServer? = null

        /** The one server of this JVM, started on first use and reset on each later call. */
        @Synchronized
        fun shared(): StubServer = running?.also { it.reset() } ?: StubServer().also { it.start(); running = it }
    }
}

/** One request: its path parameters, query, JSON body and the signed-in caller. */
class Call(val server: StubServer, val request: RecordedRequest, val params: Map<String, String>) {
    val method: String get() = request.method ?: "GET"

    val body: JsonObject by lazy {
        val text = request.body.clone().readUtf8()
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw HttpError(422, "bad_json", "请求体不是 JSON") }
    }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    fun param(name: String): String = params.getValue(name)

    fun longParam(name: String): Long = param(name).toLongOrNull() ?: throw HttpError(404, "not_found", "找不到")

    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.contentOrNull

    fun header(name: String): String? = request.getHeader(name)

    /**
     * The caller's address. MockWebServer names the thread that serves a request after the peer of its connection:
     * "MockWebServer /127.0.0.1:40312" over HTTP/1.1, "MockWebServer chat-api.service.example[3] onStream" (the
     * peer's address looked up as a name) over HTTP/2.
     */
    val address: String? get() {
        val peer = Thread.currentThread().name.removePrefix("MockWebServer ")
        val host = if (peer.startsWith("/")) peer.drop(1).substringBeforeLast(':') else peer.substringBefore('[')
        return runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
    }

    /** The caller named by the Bearer token, or a 401 as the real host answers. */
    val me: Account by lazy {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
        server.accounts.userOf(token) ?: throw HttpError(401, "not_authenticated", "登录已失效，请重新登录")
    }
}
