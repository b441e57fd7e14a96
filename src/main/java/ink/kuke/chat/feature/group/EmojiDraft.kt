package ink.kuke.chat.feature.group

import android.net.Uri

// 批量添加的待处理行。
internal data class EmojiDraft(val key: String, val localUri: Uri?, val imageUrl: String?, val name: String)
