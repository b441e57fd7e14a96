package ink.kuke.chat.feature.feed

internal class ToggleLikeAction(
    private val vm: TopicViewModel,
    private val post: Post,
) : Function0<Unit> {
    /**
     * The same bound post goes to toggleLike on every call.
     */
    override fun invoke() {
        vm.toggleLike(post)
    }
}
