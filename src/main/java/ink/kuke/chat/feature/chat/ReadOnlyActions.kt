package ink.kuke.chat.feature.chat

import ink.kuke.chat.core.model.Message

/**
 * Callbacks for a read-only message surface: only the viewing actions are wired, every other
 * message action is a no-op.
 */
class ReadOnlyActions(
    val openImage: (String) -> Unit,
    val openBundle: (Message) -> Unit,
    val openFile: (Message) -> Unit,
    val openShare: (Message) -> Unit,
) {
    fun toCallbacks(): MessageCallbacks = MessageCallbacks(
        { _: Message -> },
        { _: Message -> },
        openImage,
        { _: Message, _: String -> },
        { _: Message -> },
        { _: Long -> },
        onOpenBundle = openBundle,
        onOpenShare = openShare,
        onOpenFile = openFile,
        menu = true,
    )
}
