/*
 * Requests a new exam attempt from the API. On success it resets the question index to 0, clears
 * the answers and clears the error. On failure it stores a user-facing message and plays a reject
 * haptic.
 */
package ink.kuke.chat.feature.jury

import android.view.View

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

private suspend fun startExam(ctx: JuryCtx, attempt: MutableState<ExamAttempt?>, index: MutableIntState, answers: MutableState<Map<Int, String>>, error: MutableState<String?>, view: View, busy: MutableState<Boolean>) {
    runCatching { ctx.api.examStart() }
        .onSuccess { started -> attempt.value = started; index.intValue = 0; answers.value = emptyMap(); error.value = null }
        .onFailure { error.value = it.userMessage(); Haptics.reject(view) }
    // runCatching absorbs the exception, so busy is cleared after both success and failure.
    busy.value = false
}
