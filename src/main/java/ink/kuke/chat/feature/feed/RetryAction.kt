/*
 * Retry actions that turn a click into a retry call on either the feed or the topic view model.
 */
package ink.kuke.chat.feature.feed

internal class RetryAction(private val vm: FeedViewModel) : () -> Unit {
  override fun invoke() {
    vm.retry()
  }
}

internal class TopicRetryAction(private val receiver: TopicViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.retry()
    }
}
