/*
 * Draws the list header: a two-option tab switch bound to the shared tab index, and a summary card
 * built from the current sum and total. Both children read snapshot state, so changes to it
 * recompose the header.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.settings.Segmented

// 逻辑：header item with the received/sent tab switch and the summary card.
private class RedPacketTabsItem(
    private val sent: Boolean,
    private val tab: MutableIntState,
    private val sum: MutableState<Int>,
    private val total: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Selecting writes only tab; the card's sent flag comes from the constructor and does
            // not follow the selection here.
            Segmented(
                options = listOf("收到的", "发出的"),
                selected = tab.intValue,
                onSelect = { tab.intValue = it },
            )
            SummaryCard(sent = sent, sum = sum.value, total = total.intValue)
        }
    }

}
