package ink.kuke.chat.feature.space

/** 空间页数据。 */
class SpaceData(
    val me: SpaceMe,
    val online: Int?,
    val juryPending: Int,
    val tasksDue: Int,
    val cover: String? = null,
    val posts: Int? = null,
    val likes: Int? = null,
    val friends: Int? = null,
)
