package ink.kuke.chat.core

import ink.kuke.chat.stubServer
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import ink.kuke.chat.core.data.MessageCache
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.DeviceBan
import ink.kuke.chat.core.net.DeviceIdentity
import ink.kuke.chat.core.net.Suspension
import ink.kuke.chat.core.realtime.ConnectionState
import ink.kuke.chat.core.realtime.RealtimeClient
import ink.kuke.chat.core.realtime.RealtimeEvent
import ink.kuke.chat.core.session.Session
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.stub.Account
import ink.kuke.chat.stub.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.startup.InitializationProvider
import ink.kuke.chat.KukeApp
import ink.kuke.chat.service.RealtimeService
import ink.kuke.chat.stub.conversations

/** core/ against the stand-in API host: the client, the session store, the socket and the cache. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer
    private lateinit var alice: Account
    private var token: String? = null
    /**
     * Counts onUnauthorized calls; errorsBecomeApiExceptionsAndRunTheHooks expects exactly one,
     * after the single request with an unknown token.
     */
    private var unauthorized = 0
    /**
     * The last suspension handed to its hook; like banned below, it stays null until the client
     * reports one.
     */
    private var suspended: Suspension? = null
    private var banned: DeviceBan? = null

    private val api by lazy {
        Api(
            tokenProvider = { token },
            onSuspended = { suspended = it },
            onUnauthorized = { unauthorized++ },
            // A device of its own: the app's, in the same store, is fetched by the app as it
            // starts, maybe from the stand-in before this test resets it.
            device = DeviceIdentity(File(context.filesDir, "core-test-device"), { null }, {}, { "core-test" }),
            onDeviceBanned = { banned = it },
        )
    }

    @Before
    fun setUp() {
        server = stubServer()
        alice = server.accounts.register("alice", "secret-1", "Alice")
    }

    private fun <T> run(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(20_000) { block() } }

    @Test
    fun apiPrefetchesTheDeviceAndSendsBearerAndDeviceHeaders() = run {
        api.primeDevice().await()
        val device = api.device.token()
        assertTrue(device in server.accounts.devices)
        // Signed in only now: the device was fetched while token was still null.
        token = server.accounts.issueToken(alice)
        assertEquals("alice", api.get("/auth/me").jsonObject["username"]!!.jsonPrimitive.content)
        // The ban only reaches a client that sends its device header.
        server.accounts.banDevice(device!!, "spam", null, true)
        // The request that just succeeded now fails with 403 and device_banned, and onDeviceBanned
        // gets the reason and permanence that were given to banDevice.
        val e = runCatching { api.get("/auth/me") }.exceptionOrNull() as ApiException
        assertEquals(403, e.status)
        assertEquals("device_banned", e.code)
        assertEquals("spam", banned?.reason)
        assertEquals(true, banned?.permanent)
    }

    @Test
    fun errorsBecomeApiExceptionsAndRunTheHooks() = run {
        token = server.accounts.issueToken(alice)
        // An unknown path gives 404 with the not_found code and the path in the message, and it
        // must not count as unauthorized.
        val missing = runCatching { api.get("/no/such/path") }.exceptionOrNull() as ApiException
        assertEquals(404, missing.status)
        assertEquals("not_found", missing.code)
        assertTrue(missing.message.contains("/no/such/path"))
        assertEquals(0, unauthorized)

        // A suspension comes back as an account_suspended error whose reason and end time reach
        // the onSuspended hook.
        server.accounts.suspend(alice, "abuse", "2030-01-01T00:00:00Z", false)
        val e = runCatching { api.get("/auth/me") }.exceptionOrNull() as ApiException
        assertEquals("account_suspended", e.code)
        assertEquals("abuse", suspended?.reason)
        assertEquals("2030-01-01T00:00:00Z", suspended?.bannedUntil)

        token = "kt_unknown"
        val expired = runCatching { api.get("/auth/me") }.exceptionOrNull() as ApiException
        assertEquals(401, expired.status)
        assertEquals(1, unauthorized)
    }

    @Test
    fun sessionStoreSavesLoadsAndClears() = run {
        // Two separate instances on one context: a session saved through one is loaded by the
        // other, and the static snapshot helpers read its token and user id without an instance.
        val store = SessionStore(context)
        val user = User(id = 7, username = "alice", nickname = "Alice")
        store.save(Session("kt_abc", user))
        val again = SessionStore(context)
        assertEquals(Session("kt_abc", user), again.load())
        assertEquals("kt_abc", SessionStore.snapshotToken(context))
        assertEquals(7L, SessionStore.snapshotUserId(context))
        // Clearing through one instance empties storage for a fresh instance and also resets that
        // instance's own in-memory token.
        again.clear()
        assertNull(SessionStore(context).load())
        assertNull(again.token)
    }

    @Test
    fun realtimeConnectsDeliversAndLosesAuthOnPolicyClose() = run {
        token = server.accounts.issueToken(alice)
        // Completed by the client's auth-loss callback; a policy close must complete it with null.
        val lost = kotlinx.coroutines.CompletableDeferred<String?>()
        val client = RealtimeClient(api.http, { token }) { lost.complete(it) }
        // Collection starts before the client connects, so the collector is already waiting when
        // the push comes.
        val event = async { client.events.first { it.type == "friend.request" } }
        client.start()
        client.state.first { it == ConnectionState.Connected }
        while (!server.connected(alice.id)) delay(20)
        server.push(alice.id, "friend.request", buildJsonObject { put("id", 5) })
        assertEquals(RealtimeEvent("friend.request", buildJsonObject { put("id", 5) }), event.await())

        // 1008 is the WebSocket policy-violation close code. The client treats it as lost auth: it
        // calls the callback with null and returns to Idle.
        server.disconnect(alice.id, 1008)
        assertNull(lost.await())
        assertEquals(ConnectionState.Idle, client.state.value)
    }

    @Test
    fun messageCacheAppliesCreatedAndRecalledEvents() = run {
        token = server.accounts.issueToken(alice)
        val client = RealtimeClient(api.http, { token }) {}
        // The cache takes the client's events in its own scope; it is built before the client
        // starts.
        val cache = MessageCache(context, CoroutineScope(SupervisorJob() + Dispatchers.Default), client)
        // Cleared first so that only what this test puts is in it.
        cache.clear()
        // Builds a message with the model's serializer. recalled_at is a quoted string when given
        // and JSON null otherwise, so message(1) is not recalled.
        fun message(id: Long, recalled: String? = null) = kotlinx.serialization.json.Json.decodeFromString(
            ink.kuke.chat.core.model.Message.serializer(),
            """{"id":$id,"conversation_id":3,"content":"m$id","recalled_at":${recalled?.let { "\"$it\"" }}}""",
        )
        // Conversation 3 gets a cached history, so events for it are applied; conversation 4 has
        // none.
        cache.put(3, listOf(message(1)))
        client.start()
        client.state.first { it == ConnectionState.Connected }
        while (!server.connected(alice.id)) delay(20)
        server.push(alice.id, "message.created", buildJsonObject { put("id", 2); put("conversation_id", 3); put("content", "m2") })
        // Events for a conversation without cached history start none.
        server.push(alice.id, "message.created", buildJsonObject { put("id", 9); put("conversation_id", 4) })
        // Marks message 1 recalled in place with recalled_at "t"; it is not removed.
        server.push(alice.id, "message.recalled", buildJsonObject { put("id", 1); put("conversation_id", 3); put("recalled_at", "t") })
        // The events are applied asynchronously, so this polls until message 2 has been appended
        // and message 1 is recalled.
        while (cache.get(3).size < 2 || !cache.get(3)[0].isRecalled) delay(20)
        assertEquals(listOf(1L, 2L), cache.get(3).map { it.id })
        assertEquals("t", cache.get(3)[0].recalledAt)
        assertTrue(cache.get(4).isEmpty())
        client.stop()
    }

    @Test
    fun signOutTearsEverythingDown() = run {
        // Sets up the androidx startup provider under the app's authority, so its initializers run
        // as they do when the app starts; the graph below is the application's own.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ink.kuke.chat.androidx-startup")
        val graph = (context as KukeApp).graph
        val bob = server.accounts.register("bob", "secret-2")
        // A direct chat holding one message from bob, so refresh below loads exactly one
        // conversation.
        server.conversations.post(server.conversations.direct(alice, bob), bob, "text", "hi")
        graph.session.save(Session(server.accounts.issueToken(alice), User(alice.id, "alice")))
        assertEquals(1, graph.conversations.refresh().getOrThrow().size)
        graph.realtime.start()
        graph.realtime.state.first { it == ConnectionState.Connected }

        // signedOut exposes the cause and the realtime link is Idle at once, but the session and
        // the conversation list empty later, hence the poll.
        graph.signOut(SignedOut.Expired)
        assertEquals(SignedOut.Expired, graph.signedOut.value)
        assertEquals(ConnectionState.Idle, graph.realtime.state.value)
        while (graph.session.session.value != null || graph.conversations.loaded.value) delay(20)
        assertTrue(graph.conversations.items.value.isEmpty())
        assertNull(SessionStore(context).load())
        // Robolectric records stopped services; the next one must be RealtimeService.
        val stopped = shadowOf(context as android.app.Application).nextStoppedService
        assertEquals(RealtimeService::class.java.name, stopped.component?.className)
    }
}
