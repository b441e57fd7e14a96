/*
 * Passes the current state values into SumCard inside a lazy item, with tab 0 passed as true and
 * any other tab as false.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyItemScope.SumCardItem(
    tab: MutableIntState,
    sum: MutableIntState,
    total: MutableIntState,
    charmLabel: String,
) {
    SumCard(
        tab.intValue == 0,
        sum.intValue,
        total.intValue,
        charmLabel,
    )
}
