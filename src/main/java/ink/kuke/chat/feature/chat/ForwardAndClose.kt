/*
 * Forwards the selected messages; only when forward reports success does it leave selection mode
 * and close the overlay.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState

/** 执行转发并在成功时退出多选 + 关弹层。 */
suspend fun forwardAndClose(
    controller: ChatController, toCid: Long, ov: Overlay, note: String, overlay: MutableState<Overlay?>
) {
    // The caller must pass an Overlay.Forward, because any other overlay makes this cast throw.
    val ids = (ov as Overlay.Forward).ids
    if (controller.forward(toCid, ids, note)) {
        controller.stopSelecting(); overlay.value = null
    }
}
