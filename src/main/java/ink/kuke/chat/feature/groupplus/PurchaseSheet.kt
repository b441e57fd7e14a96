/*
 * Shows the confirm-purchase sheet for one purchase intent. A LaunchedEffect keyed on the intent
 * and a retry counter fetches a quote. The sheet passes its state holders by reference to
 * PurchaseSheetContent, which renders them and calls purchase or refreshQuote. Those two functions
 * write the same holders back and bump the counter to fetch a new quote. The busy flag blocks both
 * a second purchase and dismissal while a request runs. PurchaseSuccessOverlay is a separate
 * full-screen view built from the PlusInfo that purchase hands to onPurchased.
 */
package ink.kuke.chat.feature.groupplus

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 购买确认弹层：按 [intent] 向服务端要报价，展示价格、到期与作废时长，确认后扣币购买。
 * 余额不够时给出差额与「刷新余额 / 去投币（或去商店）」；没绑定 CCW 账号时引导去绑定。
 * 成功后回调 [onPurchased]（新的权益信息与动作名）。
 */
@Composable
fun PurchaseSheet(
    api: GroupPlusApi,
    conversationId: Long,
    plans: PlusPlans,
    intent: PurchaseIntent,
    onDismiss: () -> Unit,
    onGoShop: () -> Unit,
    onBind: () -> Unit,
    onPurchased: (PlusInfo, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val uri = LocalUriHandler.current
    // The holders keyed on intent, through attempt, start fresh when the intent changes.
    val quote = remember(intent) { mutableStateOf<PlusQuote?>(null) }
    val quoteError = remember(intent) { mutableStateOf<String?>(null) }
    val notice = remember(intent) { mutableStateOf<Pair<NoteTone, String>?>(null) }
    val confirmForfeit = remember(intent) { mutableStateOf(false) }
    val shortfall = remember(intent) { mutableStateOf<Long?>(null) }
    // These holders have no key, so they keep their values across an intent change; for example,
    // unbound stays true for the next intent.
    val donated = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val unbound = remember { mutableStateOf(false) }
    // Each increment re-runs the quote effect below, which is how retry, refresh and price-change
    // handling ask for a new quote.
    val attempt = remember(intent) { mutableIntStateOf(0) }
    val donateUrl = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Every attempt asks for a fresh quote; the old one is dropped so nothing stale can be confirmed.
    LaunchedEffect(intent, attempt.intValue) {
        quote.value = null
        quoteError.value = null
        // When intent or attempt changes, the running effect is cancelled; the
        // CancellationException is rethrown so that cancel is never shown as a quote error.
        runCatching { api.quote(conversationId, intent.tier, intent.period) }
            .onSuccess { quote.value = it }
            .onFailure { e ->
                if (e is CancellationException) throw e
                // ccw_not_bound sets unbound instead of quoteError, so quote and error both stay
                // null; the body shows the loading text and the footer shows the bind button.
                if (e.getApiCode() == "ccw_not_bound") unbound.value = true
                else quoteError.value = e.userMessage()
            }
    }
    // The flag is decided over all tiers, not just the quoted one, so the perk list is built with
    // the same flag whichever tier is quoted.
    val showTemp = plans.tiers.any { it.fileTempMaxBytes != null }
    // The content object is rebuilt on each recomposition, but it holds the same MutableState
    // instances, so its writes land in the holders remembered above.
    val content = PurchaseSheetContent(
        plusInk(), quote, plans, showTemp, scope, api, uri, onGoShop, quoteError, notice, confirmForfeit,
        shortfall, donated, refreshing, unbound, attempt, donateUrl, onDismiss, onBind, conversationId,
        intent, view, onPurchased, busy,
    )
    // Back and swipe dismissal go through backAction, so the sheet cannot close mid-purchase.
    KcSheet(onDismiss = { backAction(onDismiss, busy) }) {
        with(content) { invoke() }
    }
}

/** 报价里的动作名。 */
internal fun actionLabel(action: String): String = when (action) {
    "renew" -> "续期"
    "upgrade" -> "升级"
    else -> "开通"
}

/** 返回：购买进行中不关闭。 */
internal fun backAction(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // While busy is true the call does nothing.
    if (!busy.value) onDismiss()
}

/** 刷新余额后重新报价；差额与提示一并清掉，由新报价重新判定。 */
internal fun refreshQuote(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    api: GroupPlusApi,
    shortfall: MutableState<Long?>,
    notice: MutableState<Pair<NoteTone, String>?>,
    attempt: MutableIntState,
) {
    // A refresh already running makes a second tap a no-op.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            // Only after this call returns are shortfall and notice cleared and attempt bumped; if
            // it throws, those stay as they were, and finally still resets refreshing.
            api.refreshBalance()
            shortfall.value = null
            notice.value = null
            attempt.intValue++
        } finally {
            refreshing.value = false
        }
    }
}

/**
 * 按 [quote] 的价格下单（expected_price 即报价价格，服务端据此防止按变动后的价格扣币）。
 * 余额不够记下差额；没绑定 CCW 账号转去绑定；价格或作废时长变了就重新报价并要求再确认一次。
 */
internal fun purchase(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    confirmForfeit: MutableState<Boolean>,
    notice: MutableState<Pair<NoteTone, String>?>,
    api: GroupPlusApi,
    conversationId: Long,
    intent: PurchaseIntent,
    view: View,
    onPurchased: (PlusInfo, String) -> Unit,
    attempt: MutableIntState,
    unbound: MutableState<Boolean>,
    shortfall: MutableState<Long?>,
    donateUrl: MutableState<String?>,
    quote: PlusQuote,
) {
    // Returns at once while a purchase runs, so a double tap sends one request.
    if (busy.value) return
    busy.value = true
    notice.value = null
    scope.launch {
        try {
            // confirmForfeit is sent as read at this moment; quote.price goes as the expected
            // price.
            val result = api.purchase(conversationId, intent.tier, intent.period, confirmForfeit.value, quote.price)
            Haptics.confirm(view)
            // The action label comes from the quote that was confirmed, not from the result.
            onPurchased(result.plus, quote.action)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Haptics.reject(view)
            // A failure that is not an ApiException has a null code and falls to the generic
            // message branch.
            val err = e as? ApiException
            when (err?.code) {
                "ccw_not_bound" -> unbound.value = true
                "insufficient_balance" -> {
                    // The server's positive shortfall wins; otherwise it falls back to price minus
                    // balance, at least 1. For example, price 300 and balance 120 give 180, while
                    // a stale balance of 350 gives 1.
                    shortfall.value = err.detailLong("shortfall")?.takeIf { it > 0 }
                        ?: (quote.price - quote.balance).coerceAtLeast(1)
                    // Without a JSON object detail or a donate_url, this stays null, and the
                    // donate button goes to the shop instead.
                    donateUrl.value = (err.detail as? kotlinx.serialization.json.JsonObject)?.str("donate_url")
                }
                "price_changed", "forfeit_changed", "quote_expired" -> {
                    notice.value = NoteTone.Warn to "价格有变化，已经重新报价，请再确认一次。"
                    // The forfeit box is unchecked so the new quote's forfeit must be confirmed
                    // again.
                    confirmForfeit.value = false
                    // The bump clears the current quote and fetches a new one; the warning above
                    // also shows in the loading state.
                    attempt.intValue++
                }
                else -> notice.value = NoteTone.Danger to e.userMessage()
            }
        } finally {
            // busy is reset on success, failure and cancel alike.
            busy.value = false
        }
    }
}

/** 报价正文：档位、时长、新到期时间、价格与余额；作废提醒、差额与绑定提示。 */
@Composable
internal fun ConfirmBody(
    quote: PlusQuote,
    plans: PlusPlans,
    showTemp: Boolean,
    forfeitConfirmed: Boolean,
    onForfeitChange: (Boolean) -> Unit,
    notice: Pair<NoteTone, String>?,
    shortfall: Long?,
    donated: Boolean,
    refreshing: Boolean,
    unbound: Boolean,
    onRecheck: () -> Unit,
    donateLabel: String,
    onDonate: () -> Unit,
) {
    val ink = plusInk()
    // No tier with the quoted key means spec is null, and the perk list below is skipped.
    val spec = plans.tiers.firstOrNull { it.key == quote.tier }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ink.wash).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ConfirmLine("档位") {
            PlusTierTag(quote.tier, large = true)
            Text(
                "${actionLabel(quote.action)} · ${if (quote.period == "year") "年付" else "月付"}",
                Modifier.padding(start = 8.dp), color = ink.ink, fontSize = 13.5.sp,
            )
        }
        ConfirmLine("时长") { Text("${quote.days} 天", color = ink.ink, fontSize = 13.5.sp) }
        // The expiry line appears only when the quote carries a new expiry.
        quote.newExpiresAt?.let { ConfirmLine("到期") { Text(plusTime(it), color = ink.ink, fontSize = 13.5.sp) } }
        ConfirmLine("价格") {
            CoinMark(14.dp)
            Text(formatCoins(quote.price), Modifier.padding(start = 5.dp), color = ink.ink, fontSize = 15.sp, fontWeight = FontWeight.W600)
        }
        ConfirmLine("余额") { Text(formatCoins(quote.balance), color = ink.sub, fontSize = 13.5.sp) }
    }
    if (spec != null) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (perk in perksOf(spec, showTemp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A perk marked off shows a lock icon in place of its own, with a faint value.
                    KcIcon(if (perk.off) KcIcons.lock else perk.icon, ink.faint, size = 14.dp)
                    Text(perk.label, Modifier.weight(1f).padding(start = 8.dp), color = ink.sub, fontSize = 12.5.sp)
                    Text(perk.value, color = if (perk.off) ink.faint else ink.ink, fontSize = 12.5.sp)
                }
            }
        }
    }
    if (quote.forfeitedSeconds > 0) {
        // The server's notice text is preferred; otherwise a sentence is built from forfeitedDays.
        val text = quote.forfeitNotice ?: "现在${actionLabel(quote.action)}，原档位剩余的 ${quote.forfeitedDays} 天会作废。"
        PlusNote(text, tone = NoteTone.Warn)
        // Tapping anywhere on the row flips the confirmation through onForfeitChange.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { onForfeitChange(!forfeitConfirmed) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(18.dp).clip(RoundedCornerShape(5.dp)).background(if (forfeitConfirmed) ink.ink else ink.wash2),
                contentAlignment = Alignment.Center,
            ) {
                if (forfeitConfirmed) KcIcon(KcIcons.check, ink.onInk, size = 12.dp)
            }
            Text("我知道剩余时长会作废", Modifier.padding(start = 8.dp), color = ink.ink, fontSize = 13.sp)
        }
    }
    notice?.let { PlusNote(it.second, tone = it.first) }
    if (unbound) {
        PlusNote("购买群升级要用 CCW 账号里的金币，请先绑定 CCW 账号。", tone = NoteTone.Warn)
    }
    // A recorded shortfall wins; otherwise a quote that is not enough yields price minus balance,
    // at least 1. For example, price 500 and balance 480 give 20, and an enough quote with no
    // shortfall gives null, which hides the block.
    val short = shortfall ?: if (!quote.enough) (quote.price - quote.balance).coerceAtLeast(1) else null
    if (short != null) {
        PlusNote("金币不够，还差 ${formatCoins(short)} 币。", tone = NoteTone.Danger, strong = true)
        // The reminder appears only after the donate link was opened.
        if (donated) PlusNote("投完了吗？回来点「刷新余额」。")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The refresh button is disabled while a refresh runs, and its label changes.
            PlusButton(if (refreshing) "正在刷新…" else "刷新余额", onRecheck, Modifier.weight(1f), !refreshing, false, 38.dp)
            PlusButton(donateLabel, onDonate, Modifier.weight(1f), true, false, 38.dp)
        }
    }
}

@Composable
private fun ConfirmLine(label: String, value: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The minimum width keeps the values of short labels lined up.
        Text(label, Modifier.widthIn(min = 48.dp), color = plusInk().sub, fontSize = 13.sp)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) { value() }
    }
}

/** 购买成功的整屏提示：新档位与到期时间，点「好的」关闭。 */
@Composable
fun PurchaseSuccessOverlay(info: PlusInfo, action: String, onDismiss: () -> Unit) {
    val ink = plusInk()
    val tier = PlusTiers.effective(info.tier, info.expiresAt)
    val permanent = PlusTiers.isPermanent(tier, info.expiresAt, info.permanent)
    Box(
        Modifier.fillMaxSize().background(KcTheme.colors.scrim).clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(32.dp).widthIn(max = 340.dp).clip(RoundedCornerShape(20.dp))
                .background(KcTheme.colors.panel).clickable(enabled = false) {}.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(50)).background(ink.ink), contentAlignment = Alignment.Center) {
                // Only the max tier gets a crown; every other tier gets a check mark.
                if (tier == "max") CrownMark(ink.onInk, 26.dp) else KcIcon(KcIcons.check, ink.onInk, size = 26.dp)
            }
            // The heading uses the tier from PlusTiers.effective, not info.tier directly.
            Text("已${actionLabel(action)} ${PlusTiers.label(tier)}", color = ink.ink, fontSize = 18.sp, fontWeight = FontWeight.W600)
            // Permanence is checked before expiry, so a permanent tier never shows a date even if
            // expiresAt is set.
            Text(
                when {
                    permanent -> "永久有效，不会到期。"
                    info.expiresAt != null -> "${plusTime(info.expiresAt)} 到期"
                    else -> "已经生效"
                },
                color = ink.sub, fontSize = 13.5.sp, textAlign = TextAlign.Center,
            )
            PlusButton("好的", onDismiss, Modifier.fillMaxWidth().padding(top = 8.dp))
        }
    }
}
