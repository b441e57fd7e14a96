/*
 * Callback object that, on each call, stores its folder in folderActingState so whoever observes
 * that state can react.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.groupplus.GroupFileFolder

internal class FolderActingAction(
    private val item: GroupFileFolder,
    private val folderActingState: MutableState<GroupFileFolder?>
) : () -> Unit {
    override fun invoke() {
        folderActingState.value = item
    }
}
