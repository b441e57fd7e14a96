/*
 * Adapts PostViewModel.load into a no-argument function value for callbacks.
 */
package ink.kuke.chat.feature.feed

private class LoadPostsAction(private val model: PostViewModel) : () -> Unit {
    override fun invoke() {
        model.load()
    }
}
