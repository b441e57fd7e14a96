/*
 * Pairs an edited inline image's local Uri with its url, keyed by a Long.
 */
package ink.kuke.chat.feature.groupannouncement

import android.net.Uri

/** 编辑态内嵌图片：未完成上传时 [url] 为空。 */
internal class EditImage(
    val key: Long,
    val url: String?,
    val local: Uri?,
) {
    /**
     * A null url alone marks it as still uploading.
     */
    val uploading: Boolean get() = url == null
}
