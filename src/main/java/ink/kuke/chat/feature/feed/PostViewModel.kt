package ink.kuke.chat.feature.feed

import ink.kuke.chat.core.ui.parseInstant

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
            // A missing parent makes the current comment act as the thread root.
            val parent = byId[parentId] ?: return current
            // A revisited id means a parent cycle; stopping here keeps the walk finite.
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

    // Threads keep input order. Replies sort by time, with unparseable timestamps first as 0.
    return roots.map { root ->
        CommentThread(
            comment = root,
            replies = byRoot[root.id].orEmpty().sortedBy { parseInstant(it.createdAt)?.toEpochMilli() ?: 0L },
        )
    }
}
