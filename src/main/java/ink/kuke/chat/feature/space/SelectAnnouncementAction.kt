/*
 * Click handler object that marks the given announcement as selected by storing its id.
 */
package ink.kuke.chat.feature.space

import androidx.compose.runtime.MutableState

internal class SelectAnnouncementAction(
  private val item: Announcement,
  private val selectedId: MutableState<Long>,
) : () -> Unit {
  override fun invoke() {
    selectedId.value = item.id
  }
}
