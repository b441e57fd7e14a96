/*
 * Renders the remote part of the group Plus panel from a loaded pair of plan catalog and current
 * info. User choices are written back into the caller's state holders: the period goes to
 * periodState and the chosen tier goes to intentState as a PurchaseIntent, for other code to
 * observe.
 */
package ink.kuke.chat.feature.groupplus

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.GroupFilesRoute

// 群 Plus 面板的远端区 — 套餐为空时显示「不可用」，否则渲染可购买详情页。
internal class GroupPlusContent(
    private val groupName: String,
    private val reason: String,
    private val scroll: ScrollState,
    private val nav: AppNav,
    private val conversationId: Long,
    private val periodState: MutableState<String>,
    private val intentState: MutableState<PurchaseIntent?>,
) {
    @Composable
    operator fun invoke(plans: Pair<PlusPlans, PlusInfo>?) {
        if (plans == null) {
            PlusUnavailable()
            return
        }
        val (catalog, current) = plans
        // Reading periodState here makes this composition follow period changes, so onPeriodChange
        // redraws the body with the new period.
        val period = periodState.value
        // onSelectTier reads periodState at tap time, not the captured period, so the intent
        // carries the current period. For example, switching to a new period and then tapping a
        // tier records that new period.
        PlusBody(
            plans = catalog,
            info = current,
            subtitle = groupName,
            upgradeReason = reason,
            period = period,
            scrollState = scroll,
            onPeriodChange = { periodState.value = it },
            onSelectTier = { tier -> intentState.value = PurchaseIntent(tier, periodState.value) },
            onManage = { nav.go(GroupFilesRoute(conversationId)) },
        )
    }
}
