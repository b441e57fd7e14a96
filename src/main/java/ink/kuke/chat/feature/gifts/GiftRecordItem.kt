/*
 * Renders one row of a lazy gift-record list, picking the other user by the current tab and
 * opening that user's profile on click.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
fun GiftRecordItem(scope: LazyItemScope, index: Int, items: List<GiftRecord>, colors: KcColors, tab: MutableIntState, nav: AppNav, type: KcType) {
    // index must be a valid position in items, or this lookup throws.
    val r = items[index]
    // Tab 0 is the received list; any other tab value is treated as sent.
    val received = tab.intValue == 0
    // Received records link to the sender and sent ones to the recipient, and a null uid leaves
    // the row with no click handler.
    val uid = if (received) r.fromUser else r.toUser
    val shape = RoundedCornerShape(14.dp)
    // The click handler is remembered per nav and uid, so it keeps its identity across
    // recompositions until either changes.
    GiftRecordRow(
        record = r,
        received = received,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape).background(colors.panel),
        onClick = if (uid != null) remember(nav, uid) { OpenUserProfile(nav, uid) } else null,
    ) { GiftRecordContent(received, r, type, colors) }
}
