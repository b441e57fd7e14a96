/*
 * Fetches the post stats for a fixed user ID and returns any thrown exception as a failed Result.
 */
package ink.kuke.chat.feature.user

/** 动态统计数据源（窄端口）。 */
internal class PostStatsLoader(
    private val api: UserApi,
    private val userId: Long,
) {
    suspend fun load(): Result<PostStats> = runCatching { api.postStats(userId) }
}
