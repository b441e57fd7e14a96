/*
 * Renders the confirm-purchase sheet: a title, a scrollable middle area and a footer row whose
 * button depends on the same state. Every piece of state comes in as a MutableState holder from
 * the caller. This class reads those holders while composing and writes them only from click
 * callbacks, so any change recomposes the sheet. Recheck goes through refreshQuote, and confirming
 * goes through purchase; both receive the shared scope, api and state holders.
 */
package ink.kuke.chat.feature.groupplus

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * [PurchaseSheet] 的面板内容：标题、可滚动的报价区与页脚按钮。
 */
internal class PurchaseSheetContent(
    private val ink: PlusInk,
    private val quoteState: MutableState<PlusQuote?>,
    private val plans: PlusPlans,
    private val showTemp: Boolean,
    private val scope: CoroutineScope,
    private val api: GroupPlusApi,
    private val uri: UriHandler,
    private val onGoShop: () -> Unit,
    private val quoteError: MutableState<String?>,
    private val notice: MutableState<Pair<NoteTone, String>?>,
    private val confirmForfeit: MutableState<Boolean>,
    private val shortfall: MutableState<Long?>,
    private val donated: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val unbound: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val donateUrl: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onBind: () -> Unit,
    private val conversationId: Long,
    private val intent: PurchaseIntent,
    private val view: View,
    private val onPurchased: (PlusInfo, String) -> Unit,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Declared as an operator extension on ColumnScope so the caller can invoke the instance
     * inside its Column, and so the middle area can use weight.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            "确认购买",
            Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 16.dp),
            color = ink.ink, fontSize = 20.sp, fontWeight = FontWeight.W600, letterSpacing = (-0.02).em,
        )
        // Read into a local once so the middle area and the footer branch on the same value. A
        // local val also allows the smart cast to non-null in the else branches, which a
        // MutableState property does not.
        val quote = quoteState.value
        // weight(1f, fill = false) lets this area shrink and scroll when its content is tall,
        // keeping the title and footer on screen, without stretching when the content is short.
        Column(
            Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            when {
                // The error shows only when there is no quote. If a quote is already held, an
                // error is ignored here and the quote stays visible.
                quoteError.value != null && quote == null ->
                    Text(
                        quoteError.value!!,
                        Modifier.fillMaxWidth().padding(vertical = 20.dp),
                        color = ink.bad, fontSize = 13.5.sp, textAlign = TextAlign.Center, lineHeight = 20.sp,
                    )
                quote == null -> {
                    // Any pending notice is shown above the loading text, so a message raised
                    // before the quote arrives is not hidden.
                    notice.value?.let { PlusNote(it.second, tone = it.first) }
                    Text(
                        "正在计算价格…",
                        Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center,
                    )
                }
                else -> {
                    ConfirmBody(
                        quote = quote, plans = plans, showTemp = showTemp,
                        forfeitConfirmed = confirmForfeit.value, onForfeitChange = { confirmForfeit.value = it },
                        notice = notice.value,
                        shortfall = shortfall.value, donated = donated.value, refreshing = refreshing.value,
                        unbound = unbound.value,
                        onRecheck = { refreshQuote(scope, refreshing, api, shortfall, notice, attempt) },
                        donateLabel = if (donateUrl.value.isNullOrBlank()) "去商店" else "去投币",
                        onDonate = {
                            val url = donateUrl.value
                            if (url.isNullOrBlank()) onGoShop()
                            else {
                                // The flag is set before the link opens. runCatching keeps a
                                // failing openUri, for example one with no handler for the link,
                                // from throwing out of the click callback.
                                donated.value = true
                                runCatching { uri.openUri(url) }
                            }
                        },
                    )
                }
            }
        }
        // 页脚：返回与行动按钮；余额足够才可确认，会作废剩余时长时须先勾选确认
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back is disabled while busy, so this button cannot close the sheet in the middle of
            // a purchase.
            PlusButton("返回", { backAction(onDismiss, busy) }, Modifier, !busy.value, false)
            when {
                // Branch order matters: an unbound account wins over every other state, including
                // a loaded quote.
                unbound.value ->
                    PlusButton("去绑定 CCW 账号", onBind, modifier = Modifier.weight(1f))
                // Retry only increments the attempt counter.
                quoteError.value != null && quote == null ->
                    PlusButton("重试", { attempt.intValue++ }, modifier = Modifier.weight(1f))
                quote == null ->
                    PlusButton("正在报价…", {}, modifier = Modifier.weight(1f), enabled = false)
                else -> {
                    // Both the quote's own flag and an empty shortfall are required. For example,
                    // enough = true with a recorded shortfall of 50 still leaves the button
                    // disabled.
                    val enough = quote.enough && shortfall.value == null
                    // Any positive forfeitedSeconds means confirming would forfeit remaining time,
                    // so the forfeit checkbox must be ticked before the button enables.
                    val forfeiting = quote.forfeitedSeconds > 0L
                    PlusButton(
                        if (busy.value) "正在处理…"
                        else "确认${actionLabel(quote.action)}（${formatCoins(quote.price)} 币）",
                        {
                            // The quote passed in is the snapshot read at composition, so the
                            // purchase uses the price the button displays.
                            purchase(
                                scope, busy, confirmForfeit, notice, api, conversationId, intent,
                                view, onPurchased, attempt, unbound, shortfall, donateUrl, quote,
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !busy.value && enough && (!forfeiting || confirmForfeit.value),
                    )
                }
            }
        }
    }
}
