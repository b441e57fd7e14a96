/*
 * Fetches the post list for a fixed user ID and wraps any thrown exception in a failed Result.
 */
package ink.kuke.chat.feature.user

/** 动态列表数据源（窄端口）。 */
internal class PostsLoader(
    private val api: UserApi,
    private val userId: Long,
) {
    suspend fun load(): Result<List<ProfilePost>> = runCatching { api.posts(userId) }
}
