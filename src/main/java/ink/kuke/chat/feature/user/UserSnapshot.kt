package ink.kuke.chat.feature.user

/**
 * 用户主页到手的数据集。Profile 必有；stats/posts/like 可为 null。
 */
internal class UserSnapshot(
    val profile: Profile,
    val stats: PostStats?,
    val posts: List<ProfilePost>?,
    val like: LikeState?,
    val isFriend: Boolean,
    val isPending: Boolean,
)
