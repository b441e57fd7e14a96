package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.feature.chat.toast

/**
 * Group screens show patch messages through this single toast call.
 */
internal fun say(context: Context, message: String) = toast(context, message)
