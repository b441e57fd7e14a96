/*
 * Draws one featured-message row of a lazy list, followed by a 1 dp divider inset 64 dp from the
 * start. Tapping a row jumps to the source message when it still exists. A remove request only
 * stores the item in the shared confirmation state, so whatever observes that state must carry out
 * the removal.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.ReadOnlyActions
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.theme.KcColors

internal class FeaturedItemsContent(
    private val items: List<FeaturedItem>,
    private val actions: ReadOnlyActions,
    private val staff: Boolean,
    private val onJump: (Long) -> Unit,
    private val context: Context,
    private val colors: KcColors,
    private val confirmRemoveState: MutableState<FeaturedItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        // position must be a valid index into items, or this throws.
        val item = items[position]
        // Keyed on the item, the jump callback and the context, so FeaturedRow gets the same
        // lambda across recompositions until one of them changes.
        val onOpen = remember(item, onJump, context) {
            {
                val messageId = item.messageId
                // A missing source message or a null id falls back to a toast saying the row is a
                // saved snapshot.
                if (item.messageExists && messageId != null) onJump(messageId) else toast(context, "原消息已不在聊天记录里，这里保存的是精华快照")
                Unit
            }
        }
        val onRemove = remember(item) {
            { confirmRemoveState.value = item; Unit }
        }
        FeaturedRow(item, actions, staff, onOpen, onRemove)
        Box(Modifier.fillMaxWidth().padding(start = 64.dp).height(1.dp).background(colors.border))
    }
}
