/*
 * Holds the state of one post's detail screen as Compose state: the post, its flat comment list,
 * the viewer's friends and transient flags. Startup shows any cached snapshot at once, then
 * fetches the post and comments as separate coroutines, and the successful fetches write the post
 * and comment list back to a per-post screen cache. Realtime events for this post either mark it
 * gone or schedule a debounced silent reload. Like toggles change the UI first and roll back on
 * failure; other actions wait for the server, and their failures surface through notice.
 * buildThreads groups the flat comments into threads for display.
 */
package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.ui.parseInstant
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.slot
import ink.kuke.chat.core.model.User
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Groups comments into threads keyed by their top-level ancestor; roots keep input order, and a
 * comment whose parent is absent from the list becomes a root itself. Example: A(1), B(2, parent
 * 1), C(3, parent 2) gives one thread A with replies B and C.
 */
internal fun buildThreads(comments: List<PostComment>): List<CommentThread> {
    val byId = comments.associateBy { it.id }
    val byRoot = mutableMapOf<Long, MutableList<PostComment>>()
    val roots = mutableListOf<PostComment>()

    // Follows parent links up to the top-level comment; stops at missing parents or cycles.
    fun rootOf(comment: PostComment): PostComment {
        var current: PostComment = comment
        val visited = mutableSetOf<Long>()
        while (true) {
            val parentId = current.parentId ?: return current
            val parent = byId[parentId] ?: return current
            // Cycle guard: with 5→6 and 6→5, the walk from 5 revisits 5 and returns it, so each
            // comment in the loop ends up as its own root instead of looping forever.
            if (!visited.add(current.id)) return current
            current = parent
        }
    }

    comments.forEach { comment ->
        val root = rootOf(comment)
        if (root.id == comment.id) {
            roots += comment
            byRoot.getOrPut(comment.id, ::mutableListOf)
        } else byRoot.getOrPut(root.id, ::mutableListOf) += comment
    }

    return roots.map { root ->
        CommentThread(
            root = root,
            replies = byRoot[root.id].orEmpty().sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L },
        )
    }
}

class PostViewModel(private val graph: AppGraph, val postId: Long) : ViewModel() {
    val api = PostsApi(graph.api)

    /**
     * Stays non-null after a 404 or deletion event, so the screen can still show the last known
     * post alongside gone.
     */
    var post by mutableStateOf<Post?>(null); private set
    var loading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var gone by mutableStateOf(false); private set

    val comments = mutableStateListOf<PostComment>()
    var commentsError by mutableStateOf<String?>(null); private set
    /**
     * Chooses the sort order used by threads; it is read on every access, so flipping it reorders
     * on the next recomposition.
     */
    var hotFirst by mutableStateOf(true)

    /** 自己的好友列表，用来判断帖主是否已是好友。 */
    val friends = mutableStateListOf<User>()

    /** 当前正在回复的评论（null = 直接评楼）。 */
    var replyTo by mutableStateOf<PostComment?>(null)
    var sending by mutableStateOf(false); private set
    var notice by mutableStateOf<String?>(null)
    var friendRequested by mutableStateOf(false); private set

    /** 楼中楼展开状态（按根评论 id）。 */
    private val expanded = mutableStateMapOf<Long, Boolean>()
    /**
     * A root with no entry counts as collapsed.
     */
    fun isExpanded(rootId: Long): Boolean = expanded[rootId] == true
    fun toggleExpanded(rootId: Long) { expanded[rootId] = !isExpanded(rootId) }

    // ---- 缓存：复开即显，避免帖子详情每次白屏；响应式刷新结果也走这里 ----
    private val cache = graph.screenCache.slot<Pair<Post, List<PostComment>>>("post.$postId")

    /** 防抖中的静默刷新任务。 */
    private var refetch: Job? = null

    init {
        // Restoring before load() lets cached content show immediately; load() then refreshes it
        // in place.
        cache.get()?.let { (cachedPost, cachedComments) ->
            post = cachedPost
            comments.addAll(cachedComments)
            loading = false
        }
        load()
        // 顺手拉好友列表，用于帖主是否已是好友（加载失败不阻塞）
        viewModelScope.launch {
            runCatching { api.friends() }.onSuccess { friends.addAll(it) }
        }
        // 响应式：别端点赞 / 删评 / 发评后，300ms 防抖静默刷新（不闪屏）
        viewModelScope.launch {
            graph.realtime.events.collect { event ->
                val eventPostId = event.data["post_id"]?.jsonPrimitive?.longOrNull ?: return@collect
                if (eventPostId != postId) return@collect
                when (event.type) {
                    "post.deleted" -> {      // 帖子被删：标 gone，不再缓存
                        gone = true
                        graph.screenCache.remove(cache.key)
                    }
                    "post.updated", "post.like.updated",
                    "post.comment.created", "post.comment.deleted",
                    "post.comment.like.updated" -> {
                        // Cancelling the pending job before starting a new one means a burst of
                        // events within 300 ms triggers only one reload, after the last event.
                        refetch?.cancel()
                        refetch = viewModelScope.launch {
                            delay(300)
                            loadSilently()
                        }
                    }
                }
            }
        }
    }

    /** 把当前 post+comments 写缓存。 */
    private fun saveSnapshot() {
        // Does nothing until the post has loaded; comments fetched earlier are saved once the post
        // request succeeds and writes the snapshot.
        post?.let { current -> cache.put(current to comments.toList()) }
    }

    /**
     * The post and comment fetches run in separate coroutines and may finish in either order; each
     * success writes the snapshot, so the one finishing last caches both.
     */
    fun load() {
        // loading 标记请求在途；转圈只在无缓存时显示，有缓存静默刷新
        loading = true
        error = null
        viewModelScope.launch {
            runCatching { api.post(postId) }
                .onSuccess { post = it; saveSnapshot() }
                .onFailure {
                    // 帖子已被删：记 gone 并清掉缓存
                    if (it is ApiException && it.status == 404) {
                        // A 404 marks the post gone and drops its cache, but error is still set
                        // with the failure message.
                        gone = true
                        graph.screenCache.remove(cache.key)
                    }
                    error = it.userMessage()
                }
            // Runs after either outcome, so loading only covers the post request, not comments.
            loading = false
        }
        loadComments()
    }

    private fun loadComments() {
        viewModelScope.launch {
            runCatching { api.comments(postId) }
                .onSuccess { commentsError = null; comments.clear(); comments.addAll(it); saveSnapshot() }
                .onFailure { commentsError = it.userMessage() }
        }
    }

    /** 响应式刷新：帖子 + 评论一起拉回（静默，不置 loading）。 */
    private suspend fun loadSilently() {
        // Failures are swallowed here, and the snapshot is written even if both requests fail,
        // re-saving the current data.
        runCatching { api.post(postId) }.onSuccess { post = it }
        runCatching { api.comments(postId) }.onSuccess { comments.clear(); comments.addAll(it) }
        saveSnapshot()
    }

    /** 扁平评论 → 楼中楼线程。 */
    val threads: List<CommentThread>
        get() {
            // Recomputed on every read. Hot order sorts by likeCount descending, then newest
            // first; otherwise newest first only, with unparseable times last.
            val t = buildThreads(comments)
            return if (hotFirst) t.sortedWith(
                compareByDescending<CommentThread> { it.root.likeCount }.thenByDescending { parseInstant(it.root.createdAt)?.toEpochMilli() ?: 0L },
            )
            else t.sortedByDescending { parseInstant(it.root.createdAt)?.toEpochMilli() ?: 0L }
        }

    // ---- 交互 ----

    /** 是否已是好友。 */
    fun isFriend(userId: Long) = friends.any { it.id == userId }

    /**
     * Optimistic toggle: 3 likes and liked becomes 2 and unliked at once; the server's count and
     * liked flag then replace it, or the previous post is restored on failure.
     */
    fun toggleLike() {
        val p = post ?: return
        val newLiked = !p.likedByMe
        val old = p
        val optimistic = p.copy(
            likeCount = (p.likeCount + if (p.likedByMe) -1 else 1).coerceAtLeast(0),
            likedByMe = newLiked,
        )
        post = optimistic
        viewModelScope.launch {
            runCatching { api.toggleLike(postId) }
                .onSuccess { result -> post = optimistic.copy(likeCount = result.count, likedByMe = result.liked) }
                .onFailure { post = old; notice = it.userMessage() }
        }
    }

    fun toggleCommentLike(comment: PostComment) {
        // The comment as passed in is what gets restored on failure, matched by id; if a reload
        // removed it meanwhile, update ignores it.
        val old = comment
        update(comment.id) { it.copy(likeCount = (it.likeCount + if (it.likedByMe) -1 else 1).coerceAtLeast(0), likedByMe = !it.likedByMe) }
        viewModelScope.launch {
            runCatching { api.toggleCommentLike(postId, comment.id) }
                .onSuccess { result -> update(comment.id) { it.copy(likeCount = result.count, likedByMe = result.liked) } }
                .onFailure { update(comment.id) { old }; notice = it.userMessage() }
        }
    }

    /** 按 id 替换一条评论（找不到则忽略）。 */
    private fun update(id: Long, change: (PostComment) -> PostComment) {
        val idx = comments.indexOfFirst { it.id == id }
        if (idx >= 0) comments[idx] = change(comments[idx])
    }

    fun deleteComment(comment: PostComment) {
        viewModelScope.launch {
            // Nothing is removed locally first; the list is refetched, and commentCount drops by
            // one, floored at 0.
            runCatching { api.deleteComment(postId, comment.id) }
                .onSuccess { loadComments(); post = post?.let { it.copy(commentCount = (it.commentCount - 1).coerceAtLeast(0)) } }
                .onFailure { notice = it.userMessage() }
        }
    }

    /** 发评论/回复。成功返回 true。 */
    suspend fun send(content: String): Boolean {
        val text = content.trim()
        // The sending flag keeps a second call from posting while one is in flight.
        if (text.isEmpty() || sending) return false
        sending = true
        return try {
            val created = api.createComment(postId, text, replyTo?.id, extractMentionIds(text, friends))
            // The new comment is appended locally and not written to the cache; a later fetch or
            // snapshot save picks it up.
            comments.add(created)
            post = post?.let { it.copy(commentCount = it.commentCount + 1) }
            // Clears the reply target, so the next send is a top-level comment unless the UI sets
            // it again.
            replyTo = null
            true
        } catch (e: Exception) {
            notice = e.userMessage()
            false
        } finally {
            sending = false
        }
    }

    /** 申请加帖主为好友。 */
    fun sendFriendRequest() {
        // Needs the loaded post to know the author's id; does nothing before that.
        val p = post ?: return
        val authorId = p.authorId
        viewModelScope.launch {
            runCatching {
                graph.api.post(
                    "/friends/requests",
                    buildJsonObject { put("receiver_id", authorId) },
                )
            }.onSuccess { friendRequested = true; notice = "好友申请已发送" }
                .onFailure { notice = it.userMessage() }
        }
    }

    /** 删除帖子。 */
    fun deletePost(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone is called only after the server confirms deletion.
            runCatching { api.delete(postId) }
                .onSuccess { onDone() }
                .onFailure { notice = it.userMessage() }
        }
    }

    /** 替换本地帖子并写缓存。 */
    fun replacePost(updated: Post) {
        post = updated
        saveSnapshot()
    }

    /** 置顶·取消置顶帖子（失败提示）。 */
    fun togglePin() {
        val p = post ?: return
        viewModelScope.launch {
            // A null pinnedAt means not pinned, so the request pins; otherwise it unpins, and the
            // server's returned post replaces the local one.
            runCatching { api.pin(postId, p.pinnedAt == null) }
                .onSuccess { post = it }
                .onFailure { notice = it.userMessage() }
        }
    }
}
