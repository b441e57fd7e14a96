/*
 * Holds a feed's posts and its loading, refresh and error flags as Compose snapshot state, so any
 * UI that reads them recomposes when they change.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf

class PostList {
    val posts = mutableStateListOf<Post>()
    var loading by mutableStateOf(false)
    var loadingMore by mutableStateOf(false)
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)
    /**
     * hasMore, stale and revalidate are plain fields, so changing them triggers no recomposition.
     */
    var hasMore = true
    var stale = false
    var revalidate = false
}
