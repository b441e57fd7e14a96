package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A transient, screen-wide toast held in short-lived Compose state. */
class ToastState {
    var message by mutableStateOf<String?>(null)
        private set
    private var seq by mutableStateOf(0)

    fun show(text: String) {
        message = text
        seq++
    }

    /** Changes on every `show`, so an identical message shown twice still gets a new key. */
    internal fun key(): Int = seq

    /**
     * Only the message resets; seq keeps counting, so the next show still yields a fresh key.
     */
    internal fun clear() {
        message = null
    }
}
