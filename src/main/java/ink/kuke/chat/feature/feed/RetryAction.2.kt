package ink.kuke.chat.feature.feed

/**
 * TopicErrorItem passes this to the error box as its retry callback.
 */
internal class RetryAction(private val receiver: TopicViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.retry()
    }
}
