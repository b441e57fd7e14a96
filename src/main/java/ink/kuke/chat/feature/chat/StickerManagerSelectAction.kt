package ink.kuke.chat.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Tap to toggle selection and enter selection mode (not while dragging or while this sticker settles). */
internal class StickerManagerSelectAction(
    private val key: Long,
    private val selected: SnapshotStateList<Long>,
    private val dragKey: MutableState<Long?>,
    private val settleKey: MutableState<Long?>,
    private val selecting: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Any drag blocks taps. A settle blocks only this sticker, so other stickers stay
        // tappable.
        if (dragKey.value != null || settleKey.value == key) return
        if (!selecting.value) selecting.value = true
        // The toggle never adds a key that is already present.
        if (selected.contains(key)) selected.remove(key) else selected.add(key)
    }
}
