/*
 * Submits the user's rating and text for a bot, then reports the outcome with haptics and a toast.
 */
package ink.kuke.chat.feature.bots

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.Haptics

internal suspend fun reviewSaveAction(
    api: BotApi,
    bot: Bot,
    myRating: MutableIntState,
    myText: MutableState<String>,
    view: View,
    onToast: (String) -> Unit,
    onChanged: () -> Unit,
    saving: MutableState<Boolean>
) {
    // runCatching wraps any failure in a Result, so exactly one of the two branches below runs.
    val outcome = runCatching { api.saveReview(bot.id, myRating.intValue, myText.value) }
    if (outcome.isSuccess) {
        Haptics.confirm(view)
        onToast("评价已提交")
        onChanged()
    }
    outcome.exceptionOrNull()?.let {
        Haptics.reject(view)
        onToast(userMessage(it))
    }
    // Reset on both paths, so the saving flag clears even after an error.
    saving.value = false
}
