/*
 * Returns null for the viewer's own profile; failures from likeState propagate.
 */
package ink.kuke.chat.feature.user

private suspend fun loadLikeState(isSelf: Boolean, api: UserApi, userId: Long): LikeState? {
    if (isSelf) {
        return null
    }

    return api.likeState(userId)
}
