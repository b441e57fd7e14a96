/*
 * Lazy-list item that draws the row at index from the pre-split series grid as SeriesCards.
 * Tapping a card stores its view in openSeriesState.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class IntimacySeriesRowItem(
    private val rows: List<List<SeriesView>>,
    private val openSeriesState: MutableState<SeriesView?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // index must lie within rows, or rows[index] throws.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards share the width equally through weight(1f). For example, two cards each take
            // half of what remains after the 12dp gap. Each card's click lambda is remembered per
            // view.
            rows[index].forEach { view ->
                SeriesCard(view, Modifier.weight(1f), remember(view) { { openSeriesState.value = view } })
            }
            // Keeps a lone card in the last row at half width
            if (rows[index].size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
