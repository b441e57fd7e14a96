/*
 * Function-value adapters that forward a like toggle to a view model; the topic variant also
 * carries the post it toggles.
 */
package ink.kuke.chat.feature.feed

private class ToggleLikeAction(private val model: PostViewModel) : () -> Unit {
    override fun invoke() {
        model.toggleLike()
    }
}

internal class TopicToggleLikeAction(
    private val vm: TopicViewModel,
    private val post: Post,
) : Function0<Unit> {
    override fun invoke() {
        vm.toggleLike(post)
    }
}
