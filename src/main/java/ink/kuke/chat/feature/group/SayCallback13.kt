/*
 * Wraps say with a fixed Context as a (String) -> Unit callback.
 */
package ink.kuke.chat.feature.group

import android.content.Context

private class SayCallback13(private val context: Context) : (String) -> Unit {
    override fun invoke(it: String) = say(context, it)
}
