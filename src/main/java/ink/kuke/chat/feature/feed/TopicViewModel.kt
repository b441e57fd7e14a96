package ink.kuke.chat.feature.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * View-model of a topic's own page: per-sort post lists for the topic [name],
 * kept in sync with the realtime events of [graph].
 */
class TopicViewModel(private val graph: AppGraph, val name: String) : ViewModel() {

    internal val api = PostsApi(graph.api)

    var sort by mutableStateOf("latest")
        private set
    var count: Int? by mutableStateOf(TopicCache.counts[name.lowercase()])
        private set
    var notice: String? by mutableStateOf(null)

    /** Per-sort lists — switching tabs back is instant. */
    internal val lists = HashMap<String, PostList>()

    fun getCurrent(): PostList = lists.getOrPut(sort) {
        // Seed from the session cache so a re-entered topic paints instantly;
        // the refresh in ensureLoaded() reconciles in the background.
        PostList().also { list ->
            TopicCache.lists[TopicCache.key(name, sort)]?.let { entry ->
                list.posts.addAll(entry.posts)
                list.hasMore = entry.hasMore
                list.loaded = true
                list.stale = true
            }
        }
    }

    init {
        // Realtime: posts tagged with this topic merge into the visible list.
        viewModelScope.launch {
            graph.realtime.events.collect { event ->
                when (event.type) {
                    "post.created" -> {
                        // Other sorts merge lazily when their tab is visited.
                        lists.values.forEach { it.stale = true }
                        // Only the visible list is merged now. The others stay stale, so
                        // ensureLoaded() merges them when their tab is next shown.
                        getCurrent().stale = false
                        merge(getCurrent(), sort)
                    }
                    "post.deleted" -> {
                        // An event with a missing or non-numeric post_id is ignored.
                        val id = event.data["post_id"]?.jsonPrimitive?.longOrNull ?: return@collect
                        lists.values.forEach { it.posts.removeAll { p -> p.id == id } }
                    }
                }
            }
        }
        // Reconnect resync isn't gap-free — rebuild the current view once.
        viewModelScope.launch {
            graph.realtime.reconnected.collect { merge(getCurrent(), sort) }
        }
        loadCount()
    }

    fun ensureLoaded() {
        val current = getCurrent()
        when {
            !current.loaded && !current.loading -> load(current, sort, reset = true)
            // Cache hit may be stale — refresh quietly (list stays on screen).
            current.stale && !current.loading -> {
                current.stale = false
                merge(current, sort)
            }
        }
    }

    fun selectSort(next: String) {
        if (next == sort) return
        sort = next
        ensureLoaded()
    }

    fun refresh() {
        load(getCurrent(), sort, reset = true, pull = true)
        loadCount()
    }

    fun retry() = load(getCurrent(), sort, reset = true)

    fun loadMore() {
        val current = getCurrent()
        // The page cursor is the id of the last post, so an empty list can't page.
        if (current.hasMore && !current.loadingMore && !current.loading &&
            !current.refreshing && current.posts.isNotEmpty()
        ) {
            load(current, sort, reset = false)
        }
    }

    /** Only the head of the list is kept in the session cache. */
    internal fun cache(list: PostList, sort: String) {
        // With 55 posts and hasMore false, the entry keeps 40 posts and hasMore true, so paging
        // can go past the cut.
        TopicCache.lists[TopicCache.key(name, sort)] =
            TopicCache.Entry(list.posts.take(40), list.hasMore || list.posts.size > 40)
        // The posts carry the topic's real total — fold it into the header
        // count badge too.
        list.posts.firstNotNullOfOrNull { post ->
            post.topics.firstOrNull { it.name.equals(name, ignoreCase = true) && it.postCount > 0 }?.postCount
        }?.let(::setCount)
    }

    /** Sets the header count badge and mirrors it to the session cache. */
    private fun setCount(value: Int) {
        count = value
        TopicCache.counts[name.lowercase()] = value
    }

    /**
     * Live total from the topic-search endpoint.
     * Best effort: on outage the badge keeps the cached value (or stays hidden).
     */
    private fun loadCount() {
        viewModelScope.launch {
            // Any failure is swallowed, and a missing name match leaves the count as it is.
            runCatching { api.searchTopics(name, limit = 8) }
                .onSuccess { topics ->
                    topics.firstOrNull { it.name.equals(name, ignoreCase = true) }
                        ?.let { setCount(it.postCount) }
                }
        }
    }

    private fun load(list: PostList, sort: String, reset: Boolean, pull: Boolean = false) {
        if (reset) {
            // A plain reset only shows the loading state when nothing is on screen. A cached or
            // loaded list stays visible while it reloads.
            if (pull) list.refreshing = true else list.loading = !list.loaded
        } else {
            list.loadingMore = true
        }
        list.error = null
        viewModelScope.launch {
            runCatching {
                api.feed(scope = "square", topic = name, sort = sort, beforeId = if (reset) null else list.posts.lastOrNull()?.id)
            }.onSuccess { posts ->
                if (reset) {
                    list.posts.clear()
                    list.posts.addAll(posts)
                } else {
                    // Skip ids already in the list, in case posts shifted into this page after the
                    // cursor was taken.
                    list.posts.addAll(posts.filter { p -> list.posts.none { it.id == p.id } })
                }
                // A page shorter than 20 is taken as the end of the feed.
                list.hasMore = posts.size >= POST_PAGE_SIZE
                list.loaded = true
                cache(list, sort)
            }.onFailure {
                // The full error state only replaces an empty list. Otherwise the posts stay and
                // the failure becomes a notice.
                if (list.posts.isEmpty()) list.error = userMessage(it) else notice = userMessage(it)
            }
            // The flags are cleared after both success and failure.
            list.loading = false
            list.loadingMore = false
            list.refreshing = false
        }
    }

    /**
     * Background consistency merge for a cached list: reversed prepend for
     * "latest", in-place patch of already shown posts for other sorts.
     */
    internal fun merge(list: PostList, sort: String) {
        viewModelScope.launch {
            runCatching { api.feed(scope = "square", topic = name, sort = sort, beforeId = null) }
                .onSuccess { posts ->
                    if (!list.loaded) {
                        list.posts.addAll(posts)
                        list.hasMore = posts.size >= POST_PAGE_SIZE
                    } else if (sort == "latest") {
                        // Prepending oldest-first leaves the newest at the top: a page [C, B, A]
                        // is added as A, B, C at index 0, giving C, B, A above the existing posts.
                        // Posts already shown are replaced where they are.
                        posts.reversed().forEach { post ->
                            val i = list.posts.indexOfFirst { it.id == post.id }
                            if (i >= 0) list.posts[i] = post else list.posts.add(0, post)
                        }
                    } else {
                        posts.forEach { post ->
                            val i = list.posts.indexOfFirst { it.id == post.id }
                            // Other sorts don't insert unseen posts, since their place in that
                            // order isn't known from this page. Shown posts are only refreshed.
                            if (i >= 0) list.posts[i] = post
                        }
                    }
                    list.loaded = true
                    cache(list, sort)
                }
        }
    }

    private fun replace(post: Post) = lists.values.forEach { list ->
        list.posts.indexOfFirst { it.id == post.id }.takeIf { it >= 0 }?.let { list.posts[it] = post }
    }

    fun toggleLike(post: Post) {
        val liked = !post.likedByMe
        val optimistic = post.copy(
            likeCount = (post.likeCount + if (post.likedByMe) -1 else 1).coerceAtLeast(0),
            likedByMe = liked,
        )
        replace(optimistic)
        viewModelScope.launch {
            runCatching { api.toggleLike(post.id) }
                .onSuccess { replace(optimistic.copy(likeCount = it.count, likedByMe = it.liked)) }
                .onFailure {
                    // Puts the original post back.
                    replace(post)
                    notice = userMessage(it)
                }
        }
    }

    fun delete(post: Post) {
        viewModelScope.launch {
            runCatching { api.delete(post.id) }
                .onSuccess { lists.values.forEach { list -> list.posts.removeAll { it.id == post.id } } }
                .onFailure {
                    // A 404 means the post is already gone, so it is removed locally as well.
                    if (it is ApiException && it.status == 404) {
                        lists.values.forEach { list -> list.posts.removeAll { p -> p.id == post.id } }
                    } else {
                        notice = userMessage(it)
                    }
                }
        }
    }
}
