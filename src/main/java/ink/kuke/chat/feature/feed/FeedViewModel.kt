/*
 * Drives a post feed screen by keeping one PostList per section-and-sort key, seeding each from
 * the screen cache for an instant first paint and fetching pages through PostsApi in
 * viewModelScope. ensureLoaded uses the loaded, revalidate and stale flags to choose between a
 * full load, a reload of a cache-restored list and a silent in-place refresh. load,
 * refreshSilently and loadTopics write results back and store the first page in the cache. start
 * must run once to subscribe to realtime events, which mark lists stale, drop deleted posts or
 * refetch changed ones, while likes, deletes and pins update every held list through replace and
 * remove.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.realtime.RealtimeEvent

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class FeedViewModel(private val graph: AppGraph) : ViewModel() {
    val api = PostsApi(graph.api)

    var section by mutableStateOf(FeedSection.Friends)
        private set
    var sort by mutableStateOf("latest")
        private set

    val topics = mutableStateListOf<PostTopic>()
    /** Transient error message; full-screen errors live on the list state. */
    var notice by mutableStateOf<String?>(null)

    val creators = CreatorsState()

    /**
     * Lists keyed by key(), such as a scope plus "|latest"; current creates entries on first use
     * and nothing here removes them, so replace and remove reach every list visited so far.
     */
    private val lists = HashMap<String, PostList>()
    private val postsSerializer = ListSerializer(Post.serializer())
    private var topicsLoaded = false
    private var started = false
    /**
     * One delayed refetch job per post id; a newer event for the same id cancels the older job.
     */
    private val pendingFetch = HashMap<Long, Job>()
    /**
     * Latest reset job per list key, checked by loadMore so paging waits while a reset that will
     * clear the posts is still running.
     */
    private val resetLoads = HashMap<String, Job>()

    /** Cache key of the current section and sort. */
    private fun key(): String = "${section.scope}|$sort"

    /**
     * Reading current creates and seeds the list for the active key if it does not exist yet.
     */
    val current: PostList get() = lists.getOrPut(key()) { seeded(key()) }

    init {
        // Restores cached topics for display, but topicsLoaded stays false so ensureLoaded still
        // fetches fresh ones.
        graph.screenCache.get("feed.topics", ListSerializer(PostTopic.serializer()))
            ?.let(topics::addAll)
    }

    private fun seeded(listKey: String): PostList {
        val list = PostList()
        // An empty cached page counts as no cache, leaving the list unloaded so ensureLoaded does
        // a normal first load.
        graph.screenCache.get("feed.$listKey", postsSerializer)?.takeIf { it.isNotEmpty() }?.let {
            list.posts.addAll(it)
            list.loaded = true        // instant paint, then a silent refresh
            list.revalidate = true
        }
        return list
    }

    private fun saveFirstPage(listKey: String, list: PostList) {
        // Only the first POST_PAGE_SIZE posts are stored, so a restored list holds at most one
        // page and later pages come from load with reset false.
        graph.screenCache.put("feed.$listKey", list.posts.take(POST_PAGE_SIZE), postsSerializer)
    }

    /** Realtime subscription + reconnect catch-up, started once. */
    fun start() {
        // Prevents duplicate collectors; started also gates the immediate refresh in onEvent.
        if (started) return
        started = true
        viewModelScope.launch { graph.realtime.events.collect(::onEvent) }
        viewModelScope.launch {
            // After a reconnect, posts missed while offline are picked up by a silent refresh of
            // page one.
            graph.realtime.reconnected.collect { refreshSilently() }
        }
    }

    /**
     * Load policy: first load, revalidation of a cache-restored list, or a
     * silent refresh of a list marked stale.
     */
    fun ensureLoaded() {
        if (section == FeedSection.Creators) {
            // needsRefresh forces a reload even when creators are already loaded, and is cleared
            // before the load starts.
            if (!creators.loading && (!creators.loaded || creators.needsRefresh)) {
                creators.needsRefresh = false
                loadCreators(reset = true)
            }
            return
        }
        val list = current
        when {
            // Branch order matters: a first load wins, a revalidation also clears stale because
            // the full reload covers it, and stale alone gets a silent refresh that keeps the
            // posts on screen.
            !list.loaded && !list.loading -> load(list, reset = true)
            list.revalidate && !list.loading -> {
                list.revalidate = false
                list.stale = false
                load(list, reset = true)
            }
            list.stale && !list.loading -> {
                list.stale = false
                refreshSilently()
            }
        }
        // topicsLoaded is set only on success, so a failed topic fetch is retried on the next
        // ensureLoaded.
        if (!topicsLoaded) loadTopics()
    }

    fun selectSection(next: FeedSection) {
        if (next == section) return
        section = next
        // Resetting sort changes key(), so ensureLoaded works on the new section's "latest" list.
        sort = "latest"    // every section lands on chronological order
        ensureLoaded()     // cached list paints instantly; others fetch
    }

    fun selectSort(next: String) {
        if (next == sort) return
        sort = next
        ensureLoaded()
    }

    /** Pull-to-refresh of the current section and the topics. */
    fun refresh() {
        if (section == FeedSection.Creators) loadCreators(reset = true, pull = true)
        else load(current, reset = true, pull = true)
        loadTopics()
    }

    fun retry() {
        if (section == FeedSection.Creators) loadCreators(reset = true)
        else load(current, reset = true)
    }

    fun loadMore() {
        if (section == FeedSection.Creators) {
            if (creators.hasMore && !creators.loadingMore && !creators.loading) {
                loadCreators(reset = false)
            }
            return
        }
        val list = current
        // An empty list has no cursor, and a running reset would clear the posts this page would
        // be appended to.
        if (list.hasMore && !list.loadingMore && !list.loading && !list.refreshing &&
            list.posts.isNotEmpty() && resetLoads[key()]?.isActive != true
        ) {
            load(list, reset = false)
        }
    }

    private fun load(list: PostList, reset: Boolean, pull: Boolean = false) {
        // A section whose scope is null has no post feed; load returns before touching any flag.
        val scope = section.scope ?: return
        // Sort and key are captured now so a section or sort change during the request still saves
        // to the key that started it.
        val sortNow = sort
        val listKey = key()
        // loading is raised only when nothing is loaded yet, so a reset of a list with posts
        // reloads behind the visible content.
        if (reset) {
            // Pull-to-refresh owns its spinner via refreshing, not the
            // full-screen loading state.
            if (pull) list.refreshing = true else list.loading = !list.loaded
        } else {
            list.loadingMore = true
        }
        list.error = null
        val job = viewModelScope.launch {
            runCatching {
                // The cursor is the id of the last held post; reset passes null to get page one.
                api.feed(
                    scope,
                    null,
                    sortNow,
                    if (reset) null else list.posts.lastOrNull()?.id,
                )
            }.onSuccess { page ->
                if (reset) {
                    list.posts.clear()
                    list.posts.addAll(page)
                } else {
                    // Posts already held are skipped, so a page overlapping the current tail adds
                    // no duplicate ids.
                    list.posts.addAll(page.filter { new -> list.posts.none { it.id == new.id } })
                }
                // A full page keeps hasMore true; a shorter page ends paging.
                list.hasMore = page.size >= POST_PAGE_SIZE
                list.loaded = true
                if (reset) saveFirstPage(listKey, list)
            }.onFailure { error ->
                if (list.posts.isEmpty()) list.error = error.userMessage() else notice = error.userMessage()
            }
            // runCatching absorbs the failure, so these flags are cleared after both success and
            // error.
            list.loading = false
            list.loadingMore = false
            list.refreshing = false
        }
        // Only reset jobs are tracked; a newer reset for the same key overwrites the entry.
        if (reset) resetLoads[listKey] = job
    }

    /** Page 1, in place: splice new head, refresh known ids. Never blanks the
     *  screen, never advances a cursor. */
    private fun refreshSilently() {
        val scope = section.scope ?: return
        val list = current
        val sortNow = sort
        val listKey = key()
        viewModelScope.launch {
            runCatching {
                api.feed(scope, null, sortNow, null)
            }.onSuccess { page ->
                if (sortNow == "latest") {
                    // Reverse order so inserts keep the page's own ordering.
                    page.reversed().forEach { post ->
                        val index = list.posts.indexOfFirst { it.id == post.id }
                        // Walking the page in reverse with add(0) keeps its order: for a page C,
                        // B, A where only A is held, A is replaced, B goes to the top, then C
                        // above it.
                        if (index >= 0) list.posts[index] = post else list.posts.add(0, post)
                    }
                } else {
                    // Other orders have no "new head" — refresh known ids in place.
                    page.forEach { post ->
                        val index = list.posts.indexOfFirst { it.id == post.id }
                        // Unknown posts are not inserted here; they appear only through a reset
                        // load.
                        if (index >= 0) list.posts[index] = post
                    }
                }
                list.loaded = true
                // The merged list is saved, so the cache reflects replaced and inserted posts.
                saveFirstPage(listKey, list)
            }
        }
    }

    private fun loadTopics() {
        viewModelScope.launch {
            // Requests 8 trending topics; on failure the current topics stay as they are.
            runCatching { api.trending(8) }.onSuccess { found ->
                topics.clear()
                topics.addAll(found)
                graph.screenCache.put(
                    "feed.topics",
                    found,
                    ListSerializer(PostTopic.serializer()),
                )
                topicsLoaded = true
            }
        }
    }

    /** Same paging/failure policy as load(): an error with nothing shown is a
     *  full-screen retry, otherwise it becomes a transient notice. */
    private fun loadCreators(reset: Boolean, pull: Boolean = false) {
        if (reset) {
            if (pull) creators.refreshing = true else creators.loading = !creators.loaded
        } else {
            creators.loadingMore = true
        }
        creators.error = null
        viewModelScope.launch {
            runCatching {
                api.creators(
                    30,
                    if (reset) 0 else creators.items.size,
                )
            }.onSuccess { page ->
                creators.apply(page, reset)
            }.onFailure { error ->
                if (creators.items.isEmpty()) creators.error = error.userMessage()
                else notice = error.userMessage()
            }
            creators.loading = false
            creators.loadingMore = false
            creators.refreshing = false
        }
    }

    /**
     * Updates the matching post by id in every held list; lists without it are left alone.
     */
    fun replace(post: Post) {
        lists.values.forEach { list ->
            val index = list.posts.indexOfFirst { it.id == post.id }
            if (index >= 0) list.posts[index] = post
        }
    }

    private fun remove(postId: Long) {
        lists.values.forEach { list -> list.posts.removeAll { it.id == postId } }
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
                .onSuccess { result ->
                    replace(optimistic.copy(likeCount = result.count, likedByMe = result.liked))
                }
                .onFailure {
                    // Restores the post as passed in.
                    replace(post) // roll back the optimistic update
                    notice = it.userMessage()
                }
        }
    }

    fun delete(post: Post) {
        viewModelScope.launch {
            // Nothing is removed until the server confirms the delete.
            runCatching { api.delete(post.id) }
                .onSuccess { remove(post.id) }
                .onFailure { notice = it.userMessage() }
        }
    }

    /** Canonical re-apply all lists + refresh first page (a pin reorders). */
    fun togglePin(post: Post) {
        viewModelScope.launch {
            // Pins an unpinned post and unpins a pinned one.
            val pin = post.pinnedAt == null
            runCatching { api.pin(post.id, pin) }
                .onSuccess { updated ->
                    replace(updated)
                    // A pin change can reorder the feed, so page one is refetched after the
                    // in-place replace.
                    refreshSilently()
                }
                .onFailure { notice = it.userMessage() }
        }
    }

    private fun onEvent(event: RealtimeEvent) {
        when (event.type) {
            "post.created" -> {
                // Mark ALL cached lists stale. The active feed refreshes now;
                // inactive lists refresh on next entry.
                lists.values.forEach { it.stale = true }
                // The active list's stale flag is cleared so a later ensureLoaded does not refresh
                // it a second time.
                if (started && section != FeedSection.Creators) {
                    current.stale = false
                    refreshSilently()
                }
            }
            "post.deleted" -> {
                // An event without a numeric post_id is ignored.
                val postId = event.data["post_id"]?.jsonPrimitive?.longOrNull
                postId?.let(::remove)
            }
            "post.like.updated", "post.comment.created", "post.comment.deleted",
            "post.updated",
                -> {
                // Refetch the post rather than trusting the frame's contents.
                val postId = event.data["post_id"]?.jsonPrimitive?.longOrNull ?: return
                // Events for posts that no held list contains are skipped.
                if (lists.values.none { list -> list.posts.any { it.id == postId } }) return
                pendingFetch[postId]?.cancel()
                pendingFetch[postId] = viewModelScope.launch {
                    // Debounce: a burst of events for one post cancels and restarts this job, so
                    // only the last leads to a fetch.
                    delay(300)
                    runCatching { api.post(postId) }
                        .onSuccess(::replace)
                        .onFailure { error ->
                            // Deleted elsewhere or no longer visible: drop it.
                            val status = (error as? ApiException)?.status
                            // Only 404 and 403 remove the post; other errors keep the held copy.
                            if (status == 404 || status == 403) remove(postId)
                        }
                    // The entry is removed only if it still points to this job, not to a newer one
                    // started for the same id.
                    if (pendingFetch[postId] === coroutineContext[Job]) pendingFetch.remove(postId)
                }
            }
        }
    }
}
