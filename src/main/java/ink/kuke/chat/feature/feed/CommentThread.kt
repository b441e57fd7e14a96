package ink.kuke.chat.feature.feed

/** A top-level comment with every reply below it, oldest reply first (see [buildThreads]). */
data class CommentThread(
    val root: PostComment,
    val replies: List<PostComment>,
)
