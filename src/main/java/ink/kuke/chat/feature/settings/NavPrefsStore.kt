package ink.kuke.chat.feature.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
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

// A persisted, user-customisable app bottom bar: every feature is orderable, the first two
// render in the bottom bar and the rest overflow into the "more" sheet. Persisted via DataStore prefs.

/** Process-wide navigation preferences. */
class NavPrefsStore(
    context: Context,
) {
    private val data = context.applicationContext.navPrefsData
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val key = stringPreferencesKey("order")

    /**
     * Blocks the calling thread until the first DataStore read completes, so order holds the
     * stored value from the start.
     */
    private val _order = MutableStateFlow(runBlocking { normalize(data.data.first()[key]) })

    /** Full configured order: the first two ids go in the bar, rest in "more". */
    val order: StateFlow<List<String>> = _order.asStateFlow()

    val bottomIds: List<String> get() = _order.value.take(2)

    fun set(order: List<String>) {
        val clean = normalize(order.joinToString(","))
        // The in-memory value changes before the write is launched, so readers see the new order
        // at once.
        _order.value = clean
        scope.launch { data.edit { it[key] = _order.value.joinToString(",") } }
    }

    fun move(
        from: Int,
        to: Int,
    ) {
        val list = _order.value.toMutableList()
        // Out-of-range indices leave the order unchanged.
        if (from !in list.indices || to !in list.indices) return
        // The item is removed first, so to is its final index.
        list.add(to, list.removeAt(from))
        set(list)
    }

    fun reset() = set(NavFeatures.defaultOrder)

    companion object {
        @Volatile private var instance: NavPrefsStore? = null

        fun shared(context: Context): NavPrefsStore =
            instance ?: synchronized(this) {
                // The second null check stops two threads that both saw null from building
                // separate stores.
                instance ?: NavPrefsStore(context.applicationContext).also { instance = it }
            }
    }

    // Keep only known ids, preserving the stored order, then append any feature
    // missing from the stored order.
    private fun normalize(raw: String?): List<String> {
        val known = NavFeatures.defaultOrder.toSet()
        val stored =
            (raw ?: "")
                .split(',')
                .map { it.trim() }
                .filter { it in known }
                .distinct()
        // Unknown and duplicate ids are dropped and missing features are appended; with
        // defaultOrder [a, b, c], raw "b,x,a,a" gives [b, a, c].
        return stored + NavFeatures.defaultOrder.filter { it !in stored }
    }
}
