package ink.kuke.chat.feature.contacts

import androidx.compose.ui.text.AnnotatedString

/**
 * 联系人行的渲染文本：标题、摘要与状态。
 */
private class RowText(
    val headline: AnnotatedString,
    val snippet: String?,
    val status: String?,
)
