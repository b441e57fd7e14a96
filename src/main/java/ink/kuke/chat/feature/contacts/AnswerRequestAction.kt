package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

// Synthetic adapter for a lambda — the lambda's logic lives in its tail call.
internal class AnswerRequestAction(
    private val accept: Boolean,
    private val outcomes: SnapshotStateMap<String, String>,
    private val notification: UnifiedNotification,
    private val scope: CoroutineScope,
    private val enabled: Boolean,
    private val socialApi: SocialApi,
    private val onMessage: (String) -> Unit,
) : Function0<Any?> {
  /**
   * Captured values go to notifyContactsAction in constructor order, and each invoke runs the
   * action again with those same values.
   */
  override fun invoke(): Any? =
      notifyContactsAction(accept, outcomes, notification, scope, enabled, socialApi, onMessage)
}
