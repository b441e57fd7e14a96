package ink.kuke.chat.feature.group

import android.content.Context
import ink.kuke.chat.feature.chat.copyText
import ink.kuke.chat.feature.chat.toast

/**
 * Copies the invite link and confirms with a toast; a null or blank link shows the
 * failure toast instead.
 */
internal suspend fun copyInviteLinkResult(url: String?, context: Context) {
    // Blank and null links both count as failure, so an empty string is never copied.
    if (!url.isNullOrBlank()) {
        copyText(context, url)
        toast(context, "邀请链接已复制")
    } else {
        toast(context, "邀请链接生成失败")
    }
}
