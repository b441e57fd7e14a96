/*
 * Holds one snapshot of the purchase sheet's inputs and renders them through GroupPlusSheetsBody.
 * Values are plain copies taken at construction, and callbacks like onPick, onBuy and onDismiss
 * carry user actions back to the owner.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.runtime.Composable

// 群 Plus 购买弹层的面板内容。
private class GroupPlusSheetContent(
    private val quote: PlusQuote,
    private val plans: PlusPlans,
    private val showBalance: Boolean,
    private val showNotice: Boolean,
    private val onPick: (String) -> Unit,
    private val selected: Pair<NoteTone, String?>,
    private val shortfall: Long?,
    private val busy: Boolean,
    private val canBuy: Boolean,
    private val enabled: Boolean,
    private val onDismiss: () -> Unit,
    private val reason: String,
    private val onBuy: () -> Unit,
    private val count: Int,
    private val flags: Int,
) {
    /**
     * Forwards every field unchanged under the same parameter names. Fresh values need a new
     * instance, because none of these fields is a state holder read at render time.
     */
    @Composable
    operator fun invoke() = GroupPlusSheetsBody(
        quote = quote,
        plans = plans,
        showBalance = showBalance,
        showNotice = showNotice,
        onPick = onPick,
        selected = selected,
        shortfall = shortfall,
        busy = busy,
        canBuy = canBuy,
        enabled = enabled,
        onDismiss = onDismiss,
        reason = reason,
        onBuy = onBuy,
        count = count,
        flags = flags,
    )
}
