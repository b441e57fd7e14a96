package ink.kuke.chat.core

import android.content.Context
import ink.kuke.chat.core.data.ConversationRepository
import ink.kuke.chat.core.data.MessageCache
import ink.kuke.chat.core.data.ScreenCache
import ink.kuke.chat.core.data.SelfChatStore
import ink.kuke.chat.core.net.Api
import ink.kuke.chat.core.net.DeviceIdentity
import ink.kuke.chat.core.net.Uploads
import ink.kuke.chat.core.realtime.RealtimeClient
import ink.kuke.chat.core.session.SessionStore
import ink.kuke.chat.feature.chat.FavoriteStickers
import ink.kuke.chat.feature.chat.Outbox
import ink.kuke.chat.feature.contacts.PendingRequests
import ink.kuke.chat.feature.group.ClearConversation
import ink.kuke.chat.feature.group.LeaveConversation
import ink.kuke.chat.feature.group.joinConversation
import ink.kuke.chat.feature.share.ShareShortcuts
import ink.kuke.chat.service.CatchUpWorker
import ink.kuke.chat.service.RealtimeService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hand-rolled singleton container. Lives on [ink.kuke.chat.KukeApp] for the process lifetime.
 */
class AppGraph(context: Context) {
    val appContext: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child, such as a failing primeDevice call, from cancelling
     * the scope and every later launch on it.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val session: SessionStore = SessionStore(appContext)
    private val _signedOut = MutableStateFlow<SignedOut?>(null)
    /** Why the user was signed out, or null when healthy. */
    val signedOut: StateFlow<SignedOut?> = _signedOut.asStateFlow()
    val api: Api = Api(
        tokenProvider = { session.token },
        // A suspension verdict signs the user out.
        onSuspended = { info -> signOut(SignedOut.Suspended(info)) },
        // An invalid stored token signs the user out; without a stored token nothing happens.
        onUnauthorized = { if (session.token != null) signOut(SignedOut.Expired) },
        device = DeviceIdentity.create(appContext),
        // A device ban signs the user out if a token is stored; otherwise the ban is only
        // published through `_signedOut`, since there is no session to sign out of.
        onDeviceBanned = { info ->
            if (session.token != null) signOut(SignedOut.DeviceBanned(info))
            else _signedOut.value = SignedOut.DeviceBanned(info)
        },
    )

    // Prime the device with the API in the background (no token required).
    init {
        // Properties and init blocks initialize in source order, so api is already assigned here;
        // moving this block above api would launch against an unassigned field.
        scope.launch(Dispatchers.IO) { api.primeDevice() }
    }

    /** Multipart uploads to /uploads/… (announcement images, bot avatars). */
    val uploads: Uploads = Uploads(api)

    /**
     * Built before messageCache and conversations because both take it as a constructor argument,
     * and initialization follows source order.
     */
    val realtime: RealtimeClient = RealtimeClient(
        api.http,
        { session.token },
        // A protocol auth failure emits this code. `auth.password_reset` maps to its own gate;
        // every other protocol auth failure routes through `Expired`.
        { code ->
            signOut(if (code == "auth.password_reset") SignedOut.PasswordReset else SignedOut.Expired)
        },
    )
    val messageCache: MessageCache = MessageCache(appContext, scope, realtime)
    /**
     * Like the other currentUserId lambdas, the id is read on each call, so it follows the current
     * session rather than the one present at construction.
     */
    val screenCache: ScreenCache = ScreenCache(
        File(appContext.filesDir, "screen-cache"),
        scope,
        currentUserId = { session.session.value?.user?.id },
    )
    val selfChat: SelfChatStore = SelfChatStore(appContext, currentUserId = { session.session.value?.user?.id })
    val conversations: ConversationRepository = ConversationRepository(
        api,
        realtime,
        scope,
        screenCache,
        selfChat,
        currentUserId = { session.session.value?.user?.id },
    )

    /** Teardown for the signed-out state: disconnect the socket, publish [reason], drop the
     *  persisted session, clear the repository and caches, wipe the outbox / sticker state on Main,
     *  and stop the realtime service, notifications, catch-up work and share shortcuts.
     *
     *  [reason] defaults to null. [signedOut] is set first so the UI can react synchronously while
     *  the wipes run asynchronously. */
    fun signOut(reason: SignedOut? = null) {
        // Stopped synchronously, before the wipes are launched, so the socket is already down
        // while the session and caches are cleared.
        realtime.stop()
        _signedOut.value = reason
        // This coroutine and the Main one below run independently, with no ordering between them;
        // within this one the clears run in sequence, session first.
        scope.launch {
            session.clear()
            conversations.clear()
            PendingRequests.clear()
            // Drop the cached messages, screens and self-chat once the session is cleared.
            messageCache.clear()
            screenCache.clear()
            selfChat.clear()
        }
        // Outbox + favorite stickers are cleared on Main.
        scope.launch(Dispatchers.Main) {
            Outbox.clear()
            FavoriteStickers.clear()
        }
        RealtimeService.stop(appContext)
        ink.kuke.chat.service.Notifier.cancelAll(appContext)
        CatchUpWorker.cancel(appContext)
        // Remove the dynamic share shortcuts.
        ShareShortcuts.clear(appContext)
    }

    /** Leaves the group, or dissolves it when [owner]; [onBack] runs after success. */
    suspend fun leaveGroup(conversationId: Long, owner: Boolean, onBack: () -> Unit, context: Context) =
        LeaveConversation(owner, this, conversationId, onBack, context)()

    /** Clears this user's own history of the conversation. */
    suspend fun clearConversation(conversationId: Long, context: Context) =
        ClearConversation(this, conversationId, context)()

    /** Joins the group; [onJoined] runs after success. */
    suspend fun joinGroup(conversationId: Long, context: Context, onJoined: () -> Unit) =
        joinConversation(this, conversationId, context, onJoined)

    /** Clears the signed-out state. */
    fun acknowledgeSignOut() { _signedOut.value = null }
}
