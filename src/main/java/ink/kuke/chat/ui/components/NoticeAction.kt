/*
 * Labelled notice button with an enabled flag and click handler.
 */
package ink.kuke.chat.ui.components

class NoticeAction(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
