/*
 * Holds one app-wide Compose state slot for a pending pair of Long values, null when none is set.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.Pair

object ChatJumps {
    val pending: MutableState<Pair<Long, Long>?> = mutableStateOf<Pair<Long, Long>?>(null)
}
