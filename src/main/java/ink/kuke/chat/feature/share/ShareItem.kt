package ink.kuke.chat.feature.share

import android.net.Uri

/**
 * 一份待发素材：展示元数据 + 来源 uri。
 */
class ShareItem(
    val uri: Uri,
    val name: String,
    val size: Long,
    val mime: String,
    val kind: ShareKind,
)
