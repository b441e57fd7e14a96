/*
 * Keeps appearance preferences in a DataStore and mirrors them in a StateFlow so the current
 * Appearance can be read synchronously. Construction blocks once to load stored values through
 * read, which clamps or falls back on bad data. After that, update publishes each change in memory
 * first and persists it through write on a background IO scope. shared hands out one process-wide
 * instance, created lazily under a lock.
 */
package ink.kuke.chat.feature.appearance

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.collections.getOrNull
import kotlin.ranges.coerceIn

/**
 * 外观偏好的 DataStore 持久化 + 进程内同步读缓存。
 *
 * - 任何字段 clamp 进合法区间，读到脏数据也不会拿出非法主题。
 */
class AppearanceStore(context: Context) {

    private val data = context.applicationContext.appearanceData
    /**
     * SupervisorJob keeps one failed write from cancelling the scope, so later writes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * runBlocking waits for the first stored snapshot, so state never starts from unloaded
     * defaults, but construction blocks the calling thread.
     */
    private val _state = MutableStateFlow(runBlocking { read(data.data.first()) })
    val state: StateFlow<Appearance> = _state.asStateFlow()

    /**
     * 把 [change] 作用到当前外观上。先同步发布新值供 UI 读，再异步落盘，
     * 确保同步读 [state] 总能读到最新一次的值。
     */
    fun update(change: (Appearance) -> Appearance) {
        val next = change(_state.value)
        _state.value = next
        // The edit reads _state.value when it runs, not next, so overlapping updates all end up
        // storing the newest value.
        scope.launch { data.edit { write(it, _state.value) } }
    }

    fun reset() = update { Appearance() }

    private fun read(p: Preferences): Appearance {
        val d = Appearance()
        // Out-of-range ordinals fall back to default: a stored mode of 7 yields d.mode, since
        // DarkMode has three entries.
        fun <T : Enum<T>> pickE(key: Preferences.Key<Int>, values: Array<T>, default: T): T =
            (p[key] ?: default.ordinal).let { values.getOrElse(it) { default } }
        // An absent accent or bubble colour stays null, and an unknown bubble kind becomes null.
        // Font index is clamped, so a stored 9 reads back as 4.
        return Appearance(
            mode = pickE(KMode, DarkMode.entries.toTypedArray(), d.mode),
            presetId = p[KPreset] ?: d.presetId,
            accent = p[KAccent],
            bubbleKind = p[KBubbleKind]?.let { BubbleKind.entries.getOrNull(it) },
            bubbleColor = p[KBubbleColor],
            bubbleRadius = (p[KRadius] ?: d.bubbleRadius).coerceIn(RadiusMin, RadiusMax),
            density = pickE(KDensity, Density.entries.toTypedArray(), Density.Cozy),
            avatarShape = pickE(KShape, AvatarShape.entries.toTypedArray(), AvatarShape.Circle),
            fontIndex = (p[KFont] ?: d.fontIndex).coerceIn(0, 4),
        )
    }

    private fun write(p: MutablePreferences, a: Appearance) {
        // Enums are stored by ordinal, so reordering entries changes what existing stored values
        // mean.
        p[KMode] = a.mode.ordinal
        p[KPreset] = a.presetId
        // Null optional fields remove their keys, so a later read returns null rather than a stale
        // value.
        a.accent?.let { p[KAccent] = it } ?: p.remove(KAccent)
        a.bubbleKind?.let { p[KBubbleKind] = it.ordinal } ?: p.remove(KBubbleKind)
        a.bubbleColor?.let { p[KBubbleColor] = it } ?: p.remove(KBubbleColor)
        p[KRadius] = a.bubbleRadius
        p[KDensity] = a.density.ordinal
        p[KShape] = a.avatarShape.ordinal
        p[KFont] = a.fontIndex
    }

    companion object {
        @Volatile private var instance: AppearanceStore? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the inner check
         * stops two threads creating separate stores.
         */
        fun shared(context: Context): AppearanceStore =
            instance ?: synchronized(this) {
                instance ?: AppearanceStore(context.applicationContext).also { instance = it }
            }

        // 持久化键，对应 Appearance 各字段。
        private val KMode = intPreferencesKey("mode")
        private val KPreset = stringPreferencesKey("preset")
        private val KAccent = longPreferencesKey("accent")
        private val KBubbleKind = intPreferencesKey("bubble_kind")
        private val KBubbleColor = longPreferencesKey("bubble_color")
        private val KRadius = intPreferencesKey("bubble_radius")
        private val KDensity = intPreferencesKey("density")
        private val KShape = intPreferencesKey("avatar_shape")
        private val KFont = intPreferencesKey("font_index")
    }
}
