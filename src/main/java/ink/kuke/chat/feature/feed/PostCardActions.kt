package ink.kuke.chat.feature.feed

/** 动态卡片内各可点元素的回调集合.

 onOpen、onPin、onDelete、onEdit、onRepost、onLikes 可为空, 默认为 null. */
class PostCardActions(
    val onOpen: (() -> Unit)? = null,
    val onUser: (Long) -> Unit,
    val onLike: () -> Unit,
    val onComment: () -> Unit,
    val onShare: () -> Unit,
    val onTopic: (String) -> Unit,
    val onImage: (images: List<String>, index: Int) -> Unit,
    val onPin: (() -> Unit)? = null,
    val onDelete: (() -> Unit)? = null,
    val onEdit: (() -> Unit)? = null,
    val onRepost: (() -> Unit)? = null,
    val onLikes: (() -> Unit)? = null,
)
