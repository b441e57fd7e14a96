package ink.kuke.chat.feature.feed

/**
 * Forwards each invocation to the view model's refresh, with no arguments.
 */
internal class RefreshAction(private val receiver: TopicViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.refresh()
    }
}
