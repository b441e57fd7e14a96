/*
 * Holds the Compose state of one showcase card: the preview fetched for ref, which starts as
 * loading and not failed.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ink.kuke.chat.feature.feed.CcwCreation

/** 代表作卡片状态。 */
internal class WorkItem(val ref: CcwRef) {
    var preview by mutableStateOf<CcwCreation?>(null)
    var loading by mutableStateOf(true)
    var failed by mutableStateOf(false)
}
