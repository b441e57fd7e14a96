package ink.kuke.chat.feature.feed

/**
 * Holds only the view model; each invocation calls its retry.
 */
internal class RetryAction(private val vm: FeedViewModel) : () -> Unit {
  override fun invoke() {
    vm.retry()
  }
}
