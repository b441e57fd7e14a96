/*
 * Like TypingIndicatorSayA, but accepts a nullable message, as the settings patch callback takes.
 */
package ink.kuke.chat.feature.group

import android.content.Context

internal class TypingIndicatorSayB(private val context: Context) : (String?) -> Unit {
    override fun invoke(message: String?) = say(context, message)
}
