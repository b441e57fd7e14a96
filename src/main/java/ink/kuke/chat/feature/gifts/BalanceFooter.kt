/*
 * Shows a warning note for a coin shortfall above a row with refresh-balance and donate pills, all
 * driven by MutableState holders shared with the caller.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.feature.shop.formatCoins
import ink.kuke.chat.ui.icons.KcIcons
import kotlinx.coroutines.CoroutineScope

/**
 * Not-enough-coins guidance with refresh and donate actions.
 */
@Composable
internal fun BalanceFooter(
    localShort: Double,
    failure: MutableState<Pair<String, String>?>,
    donated: MutableState<Boolean>,
    scope: CoroutineScope,
    api: GiftsApi,
    uri: UriHandler,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    shop: MutableState<ShopOverview?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── No-donate-inside guidance ──
        val notEnough =
            if (localShort > 0) "金币不够，还差 ${formatCoins(localShort)} 个。"
            else failure.value?.second ?: "金币不够。"
        // The shortfall text uses localShort when it is positive, so 2.5 gives the formatted
        // amount. At zero or below it falls back to the failure message, then to a generic line.
        // The second sentence switches once donated is set.
        Note(
            "$notEnough" +
                if (donated.value) "投完了吗？回来点「刷新余额」。"
                else "去 KukeChat 官方作品页投币，回来点「刷新余额」。",
            NoteTone.Warn,
        )
        // ── Refresh + donate affordances ──
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Label and enabled state both follow refreshing, so taps are ignored while a refresh
            // is running.
            SmallPill(
                if (refreshing.value) "核实中…" else "刷新余额",
                KcIcons.refresh,
                Modifier.weight(1f),
                enabled = !refreshing.value,
            ) {
                refreshBalance(scope, refreshing, refreshError, failure, api, shop)
            }
            val donateUrl = shop.value?.donateUrl
            // Disabled until shop has loaded with a non-blank donateUrl.
            SmallPill(
                "去投币", KcIcons.external,
                Modifier.weight(1f), filled = true,
                enabled = !donateUrl.isNullOrBlank(),
            ) {
                // Set before opening, so the note changes even if openUri throws, which
                // runCatching swallows.
                donated.value = true
                donateUrl?.let { runCatching { uri.openUri(it) } }
            }
        }
    }
}
