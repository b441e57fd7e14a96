package ink.kuke.chat.feature.shop

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * User preference for whether skins of other players are rendered locally.
 *
 * Backed by SharedPreferences plus Compose state so every consumer
 * recomposes the instant the value changes.
 */
object ShopPrefs {
    private const val FILE = "shop_prefs"
    private const val KEY_SHOW_OTHERS = "show_others_skins"

    private var loaded = false
    /**
     * Matches the getBoolean fallback, so others' skins show until turned off.
     */
    private var showOthers by mutableStateOf(true)

    fun showOthersSkins(context: Context): Boolean {
        // Reads storage only once; later calls return the in-memory state.
        if (!loaded) {
            loaded = true
            showOthers = context.applicationContext
                .getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_OTHERS, true)
        }
        return showOthers
    }

    fun setShowOthersSkins(context: Context, value: Boolean) {
        // Marking loaded here stops a later first read from reloading from disk.
        loaded = true
        showOthers = value
        context.applicationContext
            .getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SHOW_OTHERS, value).apply()
    }
}
