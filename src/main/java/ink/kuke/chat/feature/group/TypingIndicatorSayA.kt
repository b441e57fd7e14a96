/*
 * Wraps a Context as a function that passes a non-null message to say.
 */
package ink.kuke.chat.feature.group

import android.content.Context

internal class TypingIndicatorSayA(private val context: Context) : (String) -> Unit {
    override fun invoke(message: String) = say(context, message)
}
