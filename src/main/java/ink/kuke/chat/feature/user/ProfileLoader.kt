/*
 * Fetches the profile for a fixed user ID, and exceptions come back as a failed Result instead of
 * propagating.
 */
package ink.kuke.chat.feature.user

/** 资料数据源，失败包进 [Result]。 */
internal class ProfileLoader(
    private val api: UserApi,
    private val userId: Long,
) {
    suspend fun load(): Result<Profile> = runCatching { api.profile(userId) }
}
