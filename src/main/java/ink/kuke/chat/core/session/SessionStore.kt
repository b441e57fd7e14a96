/*
 * Keeps the current login in memory as a StateFlow, persists it to a DataStore as a token plus a
 * JSON-encoded user, and mirrors the token and user id into a SharedPreferences snapshot that can
 * be read without suspending. load must run first to fill the flow from disk. The token getter
 * reads only the in-memory value, so it stays null until load or save has run.
 */
package ink.kuke.chat.core.session

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.kcJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

private val Context.sessionStore by preferencesDataStore(name = "session")

/**
 * 会话仓库（单一事实源 = DataStore）。
 *
 * - [session] 是 StateFlow，可同步读取当前会话。
 * - 同时写一份 SharedPreferences 快照（同步 API），供同步上下文读取 token，
 *   不必走 suspend。由 [load] / [save] / [clear] 同步维护。
 */
class SessionStore(private val context: Context) {

    private val tokenKey = stringPreferencesKey("token")
    private val userKey = stringPreferencesKey("user")

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    val token: String? get() = _session.value?.token

    /** 从 DataStore 读回持久会话。 */
    suspend fun load(): Session? {
        val prefs = context.sessionStore.data.first()
        val token = prefs[tokenKey]
        val userJson = prefs[userKey]
        val user = userJson?.let {
            // A stored user that fails to decode becomes null, so the session counts as absent
            // instead of throwing.
            runCatching { kcJson.decodeFromString(User.serializer(), it) }.getOrNull()
        }
        // A session needs both a non-blank token and a decoded user, so a blank token gives null
        // even when a user is stored.
        val session = if (!token.isNullOrBlank() && user != null) Session(token, user) else null
        _session.value = session
        writeSnapshot(session)
        return session
    }

    suspend fun save(session: Session) {
        // The flow is set before the disk write, so observers see the new session even if edit
        // throws.
        _session.value = session
        context.sessionStore.edit {
            it[tokenKey] = session.token
            it[userKey] = kcJson.encodeToString(User.serializer(), session.user)
        }
        writeSnapshot(session)
    }

    /** 单独刷新持久会话里的当前用户。 */
    suspend fun updateUser(user: User) {
        // With no current session there is nothing to update, so the call does nothing.
        val current = _session.value ?: return
        save(current.copy(user = user))
    }

    suspend fun clear() {
        _session.value = null
        context.sessionStore.edit { it.clear() }
        writeSnapshot(null)
    }

    private fun writeSnapshot(session: Session?) {
        // A null session writes a null token and a user_id of 0, and apply commits asynchronously.
        context.getSharedPreferences(SNAPSHOT, Context.MODE_PRIVATE).edit()
            .putString("token", session?.token)
            .putLong("user_id", session?.user?.id ?: 0L)
            .apply()
    }

    companion object {
        const val SNAPSHOT = "session_snapshot"

        /** 供同步上下文读取 token。 */
        fun snapshotToken(context: Context): String? =
            context.getSharedPreferences(SNAPSHOT, Context.MODE_PRIVATE).getString("token", null)

        /**
         * Returns 0 when no user is stored, the same value that clear writes.
         */
        fun snapshotUserId(context: Context): Long =
            context.getSharedPreferences(SNAPSHOT, Context.MODE_PRIVATE).getLong("user_id", 0L)
    }
}
