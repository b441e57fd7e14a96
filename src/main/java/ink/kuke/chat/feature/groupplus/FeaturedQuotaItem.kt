/*
 * Wraps FeaturedQuota as a lazy list item. It reads the PlusInfo from shared state during
 * composition, so a change to that state recomposes the row, and a null value is passed on
 * unchanged.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FeaturedQuotaItem(
    private val staff: Boolean,
    private val onUpgrade: () -> Unit,
    private val infoState: MutableState<PlusInfo?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FeaturedQuota(infoState.value, staff, onUpgrade)
    }
}
