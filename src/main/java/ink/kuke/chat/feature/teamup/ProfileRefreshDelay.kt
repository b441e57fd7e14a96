/*
 * Suspends for 600 ms and then sets the refreshing flag to false, but the flag stays true if the
 * coroutine is cancelled during the delay.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun profileRefreshDelay(refreshing: MutableState<Boolean>) {
    delay(600)
    refreshing.value = false
}
