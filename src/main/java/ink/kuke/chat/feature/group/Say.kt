package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.feature.chat.toast

/**
 * Group screens show patch messages through this single toast call. A null message (a patch that
 * succeeded) shows nothing.
 */
internal fun say(context: Context, message: String?) {
    if (message != null) toast(context, message)
}
