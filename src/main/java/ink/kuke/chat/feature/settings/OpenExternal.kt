/*
 * Opens a URL with an ACTION_VIEW intent in a new task; runCatching swallows any failure, for
 * example when no activity can handle it.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 用系统浏览器或对应应用打开链接；没有能打开的应用时什么也不做。 */
fun openExternal(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
