/*
 * Draws one pager page as a tier card. It marks the card as the group's current tier when the keys
 * match, and as selected when it is the pager's current page. Tapping the card scrolls the pager
 * to it.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 一页套餐卡。
internal class GroupPlusPage(
    private val paid: List<PlusTierSpec>,
    private val plans: PlusPlans,
    private val period: String,
    private val showTemp: Boolean,
    private val currentTier: String,
    private val pager: PagerState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // The page index addresses paid directly, so the pager's page count must not exceed
        // paid.size.
        val spec = paid[page]
        // isCurrent and selected are independent. A card can be the subscribed tier without being
        // centered in the pager, and the reverse.
        val isCurrent = spec.key == currentTier
        val isActive = page == pager.currentPage
        Box(
            modifier = Modifier.padding(top = 4.dp, bottom = 26.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // animateScrollToPage suspends, so the click launches it in scope. Tapping the card
            // that is already active just animates to the same page.
            TierCard(
                spec = spec,
                plans = plans,
                period = period,
                showTemp = showTemp,
                isCurrent = isCurrent,
                selected = isActive,
                onClick = { scope.launch { pager.animateScrollToPage(page) } },
            )
        }
    }
}
