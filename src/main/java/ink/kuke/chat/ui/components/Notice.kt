package ink.kuke.chat.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A notification shown through [Notices].
 *
 * [key] is the dedup/replacement key: showing another notice with the same key replaces it.
 */
class Notice(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val tone: NoticeTone = NoticeTone.Info,
    val icon: ImageVector? = null,
    val leading: (@Composable () -> Unit)? = null,
    val hero: (@Composable () -> Unit)? = null,
    val actions: List<NoticeAction> = emptyList(),
    val durationMs: Long = 5_000L,
    val onClick: (() -> Unit)? = null,
) {
    /**
     * Each new instance, including a same-key replacement, gets the next serial, so serials rise
     * in construction order.
     */
    internal val serial: Long = nextSerial++
    internal var leaving by mutableStateOf(false)

    private companion object {
        // Shared by every Notice; the first serial is 1.
        var nextSerial = 1L
    }
}
