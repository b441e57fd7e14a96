package ink.kuke.chat.feature.feed

/**
 * No-argument callback that flips the like state through the view model.
 */
private class ToggleLikeAction(private val model: PostViewModel) : () -> Unit {
    override fun invoke() {
        model.toggleLike()
    }
}
