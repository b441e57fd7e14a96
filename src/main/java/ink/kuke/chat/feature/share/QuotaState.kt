/*
 * Group capacity state: still loading, or ready with a quota that may be null.
 */
package ink.kuke.chat.feature.share

import ink.kuke.chat.feature.groupplus.FileQuota

/** 群聊容量。 */
sealed interface QuotaState {
    data object Loading : QuotaState

    data class Ready(val quota: FileQuota?) : QuotaState
}
