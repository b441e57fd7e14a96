/*
 * Indexed lazy list item, built like TargetRowItem, that draws the share target at each index as a
 * row.
 */
package ink.kuke.chat.feature.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TargetRowSecondItem(
    private val items: List<ShareTarget>,
    private val model: ShareModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must lie within items.
        val t = items[index]
        ink.kuke.chat.feature.share.TargetRow(model, t)
    }
}
