package ink.kuke.chat.ui.components

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Global source of notices; newest first, at most [MaxVisible] kept. */
object Notices {
    private const val MaxVisible = 4
    internal val items = mutableStateListOf<Notice>()

    fun show(notice: Notice) {
        val existing = items.indexOfFirst { it.key == notice.key }
        // A matching key replaces in place, keeping its position; new keys go first.
        if (existing >= 0) items[existing] = notice else items.add(0, notice)
        while (items.size > MaxVisible) items.removeAt(items.lastIndex)
    }

    fun dismiss(key: String) {
        // Only marks it leaving; the list entry stays until remove.
        items.firstOrNull { it.key == key }?.leaving = true
    }

    internal fun remove(notice: Notice) {
        items.remove(notice)
    }

    fun clear() {
        items.clear()
    }
}
