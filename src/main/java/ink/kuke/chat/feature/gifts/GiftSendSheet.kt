/*
 * Bottom sheet for sending a catalog gift, or a frame or bubble item from the shop, to one
 * recipient, plus the small composables it is built from. GiftSendSheet keeps every piece of sheet
 * state in remembered MutableState holders. On first composition it loads the gift catalog and the
 * shop overview, then works out cost, shortfall, owned status and send eligibility from them on
 * each recomposition. It passes the holders themselves to GiftSendSheetContent, so refreshBalance
 * and submit can write back from coroutines launched in the sheet's scope, and each write
 * recomposes the sheet. The remaining composables are display parts: the header, recipient card,
 * gift and item grids, count stepper, message field, bill, the sent and unbound views, and the
 * buttons.
 */
package ink.kuke.chat.feature.gifts

import android.view.View
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.ui.parseInstant
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.groupplus.CoinMark
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.feature.shop.canRender
import ink.kuke.chat.feature.shop.formatCoins
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.components.pressScale
import ink.kuke.chat.ui.components.rememberInteraction
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GiftRecordsRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Picks the shop items that can be sent as gifts: category "frame" or "bubble", a positive price,
 * not delisted, not past availableUntil, and renderable by canRender. A null shop gives an empty
 * list. When parseInstant returns null, the expiry test falls back to true and the item is kept.
 */
private fun giftableItems(shop: ShopOverview?): List<ShopItem> {
    // Read once, so every item is compared against the same instant.
    val now = Instant.now()
    return (shop?.items ?: emptyList()).filter { item ->
        item.category in setOf("frame", "bubble") && item.price > 0 && !item.delisted &&
            (parseInstant(item.availableUntil)?.isAfter(now) ?: true) && canRender(item)
    }
}

@Composable
fun GiftSendSheet(
    graph: AppGraph,
    recipient: GiftRecipient?,
    conversationId: Long?,
    onChangeRecipient: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSent: (GiftSendResult) -> Unit = {},
) {
    // The parameters carry the recipient and optional conversation in, and onSent reports a
    // successful send. Everything else is sheet-local state kept across recompositions.
    val c = KcTheme.colors
    val t = KcTheme.type
    val nav = LocalAppNav.current
    val haptic = LocalView.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Remembered per graph, so recompositions reuse one GiftsApi until the graph instance changes.
    val api = remember(graph) { GiftsApi(graph.api) }
    val catalogState = Gifts.catalog.collectAsStateWithLifecycle()
    val giftCatalog by catalogState

    // Starts as true when the catalog flow already holds a value. This lets the disabled check
    // apply on the first frame; otherwise the first LaunchedEffect sets it after ensureCatalog
    // returns.
    val catalogTriedState = remember { mutableStateOf(giftCatalog != null) }
    var catalogTried by catalogTriedState
    val shopState = remember { mutableStateOf<ShopOverview?>(null) }
    var shop by shopState
    val shopFailedState = remember { mutableStateOf(false) }
    var shopFailed by shopFailedState
    val tabState = remember { mutableIntStateOf(0) }
    var tab by tabState
    val giftKeyState = remember { mutableStateOf<String?>(null) }
    var giftKey by giftKeyState
    val itemSkuState = remember { mutableStateOf<String?>(null) }
    var itemSku by itemSkuState
    val countState = remember { mutableIntStateOf(1) }
    var count by countState
    // Keyed on the recipient id, so picking another recipient resets the message. A recipient with
    // a birthday gets a preset greeting instead of an empty message.
    val note = remember(recipient?.id) { mutableStateOf(if (recipient?.birthday == true) "生日快乐！" else "") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val donated = remember { mutableStateOf(false) }
    // Runs once per sheet. Whether or not ensureCatalog produced a catalog, the attempt is then
    // marked as tried, which is what lets the disabled flag become true.
    LaunchedEffect(Unit) {
        Gifts.ensureCatalog(graph)
        catalogTried = true
    }

    val failureState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var failure by failureState
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val refreshErrorState = remember { mutableStateOf<String?>(null) }
    var refreshError by refreshErrorState
    val sentState = remember { mutableStateOf<GiftRecord?>(null) }
    var sent by sentState
    // Revision counter that submit increments after a recipient_owns failure. owns reads it, so
    // that increment makes the owned check run again for the shown items.
    val ownedTick = remember { mutableIntStateOf(0) }

    // Fetches the shop overview once per sheet. On failure the overview stays null, shopFailed is
    // set, and tab 1 keeps using gift pricing, because ccw needs a loaded shop.
    LaunchedEffect(Unit) {
        runCatching { api.shop() }
            .onSuccess { overview ->
                shop = overview
                // A bound wallet that was never verified gets its balance refreshed right away
                if (overview.balance.bound && overview.balance.verifiedAt == null) {
                    // Passes the same state holders that the sheet reads, so the refreshed balance
                    // lands in shopState and recomposes the bill.
                    refreshBalance(scope, refreshingState, refreshErrorState, failureState, api, shopState)
                }
            }
            .onFailure { shopFailed = true }
    }

    // Before the catalog arrives, gifts is empty, the limits come from GiftLimits defaults, and
    // the charm label uses a built-in default.
    val gifts = giftCatalog?.gifts ?: emptyList()
    val items = remember(shop) { giftableItems(shop) }
    val limits = giftCatalog?.limits ?: GiftLimits()
    val charmLabel = giftCatalog?.charmLabel ?: "心意值"
    // Falls back to the first gift when nothing has been picked yet or the picked key is gone from
    // the catalog. Gift mode therefore has a selection as soon as the catalog is non-empty.
    val selected = gifts.firstOrNull { it.key == giftKey } ?: gifts.firstOrNull()
    // There is no fallback here: in item mode the cost stays null, and sending stays blocked,
    // until the user taps a SKU that is in the giftable list.
    val selectedItem = items.firstOrNull { it.sku == itemSku }
    val to = recipient?.name ?: "对方"

    // Nothing counts as disabled until the catalog attempt has finished. After that, both a
    // missing catalog and enabled == false disable the sheet, since null != true.
    val disabled = catalogTried && giftCatalog?.enabled != true
    // Item mode needs both the second tab and a loaded shop overview; otherwise the sheet prices
    // the selected gift.
    val ccw = tab == 1 && shop != null
    val bound = shop?.balance
    // Gift cost is the unit price times the count. For example, price 10 with count 5 gives 50.
    // Item cost is the item price truncated by toInt, and it is null while no item is selected.
    val targetCost = if (ccw) selectedItem?.price?.toInt() else selected?.let { it.price * count }
    // Never negative. For example, with a balance of 30 and a cost of 50 this gives 20.0, which
    // sets needsTopUp; with a balance of 80 it clamps to 0.0.
    val shortfall = if (bound != null && targetCost != null) (targetCost - bound.balance).toDouble().coerceAtLeast(0.0) else 0.0
    // A server insufficient_balance code forces the top-up state even when the local numbers say
    // the balance is enough. It stays that way until the failure is cleared by the next submit or
    // balance refresh.
    val needsTopUp = shortfall > 0.0 || failure?.first == "insufficient_balance"
    // An explicitly unbound wallet or a ccw_not_bound failure switches the sheet to the unbound
    // view. A shop that has not loaded yet does not count as unbound.
    val needsBind = bound?.bound == false || failure?.first == "ccw_not_bound"
    // May go negative, for example 30 − 50 = −20; Bill renders a negative value as the missing
    // amount.
    val after = if (bound != null && targetCost != null) bound.balance - targetCost else null
    // Only checked in item mode. A gift can be sent however often the recipient has received it
    // before.
    val alreadyOwned = ccw && selectedItem != null && owns(recipient, ownedTick, selectedItem)
    // Every condition must hold. Among them: a recipient is set, the cost is known, there is no
    // top-up need, the item is not already owned, and no send is running.
    val canSend = giftCatalog != null && !disabled && recipient != null && targetCost != null && !needsTopUp &&
        !alreadyOwned && !busy

    // Dismissal is ignored while a send is in flight, so the result always has a sheet state to
    // write to.
    KcSheet(
        onDismiss = { if (!busy) onDismiss() },
        maxHeight = 720.dp,
    ) {
        // The history link shows before a send. It closes the sheet first, then navigates to the
        // gift records route. After a send the title changes and the link is dropped.
        SheetHeader(
            if (sent == null) "送礼物" else "送到了",
            if (sent == null) {
                { onDismiss(); nav.go(GiftRecordsRoute) }
            } else null,
        )
        // Content state 2 is the sent view, 1 the bind prompt, and 0 the send form. A recorded
        // send wins over a missing binding.
        AnimatedContent(
            targetState = when { sent != null -> 2; needsBind -> 1; else -> 0 },
            transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(120)) },
            label = "giftSheet",
        ) { state ->
            GiftSendSheetContent(
                recipient = recipient, charmLabel = charmLabel, onDismiss = onDismiss, nav = nav, sent = sentState,
                onChangeRecipient = onChangeRecipient, isItem = ccw, gifts = gifts, closed = disabled, gift = selected,
                view = haptic, limits = limits, items = items, item = selectedItem, message = note, total = targetCost,
                balance = bound, after = after, short = needsTopUp, conversationId = conversationId, type = t, colors = c,
                shop = shopState, tab = tabState, failure = failureState, catalogTried = catalogTriedState,
                giftKey = giftKeyState, count = countState, ownedTick = ownedTick, itemSku = itemSkuState,
                blockedItem = alreadyOwned, targetName = to, catalog = catalogState, shopFailed = shopFailedState,
                localShort = shortfall, donated = donated, scope = scope, api = api, uri = uriHandler,
                refreshing = refreshingState, refreshError = refreshErrorState, ready = canSend, onSent = onSent,
                graph = graph, busy = busyState,
            )(this, state)
        }
    }
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setBalanceRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}
/**
 * A failure without an error code (not an API error) is kept under an empty code.
 */
private fun setFailure(state: MutableState<Pair<String, String>?>, value: Pair<String?, String>?) {
    state.value = value?.let { (it.first ?: "") to it.second }
}
private fun setShopOverview(state: MutableState<ShopOverview?>, value: ShopOverview?) {
    state.value = value
}
private fun setSentRecord(state: MutableState<GiftRecord?>, value: GiftRecord?) {
    state.value = value
}
private fun setOwnedTick(state: MutableIntState, value: Int) {
    state.intValue = value
}
internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Fetches a fresh wallet balance in the given scope and writes it into the shop overview held by
 * the sheet.
 */
internal fun refreshBalance(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    failure: MutableState<Pair<String, String>?>,
    api: GiftsApi,
    shop: MutableState<ShopOverview?>,
) {
    // A second call while a refresh is running does nothing, so only one refresh request is in
    // flight from this sheet at a time.
    if (isBalanceRefreshing(refreshing)) return
    setBalanceRefreshing(refreshing, true)
    setErrorText(refreshError, null)
    // Clearing the send failure drops any insufficient_balance or ccw_not_bound code. needsTopUp
    // and needsBind then go back to depending on the refreshed numbers alone.
    setFailure(failure, null)
    scope.launch {
        runCatching { api.refreshBalance() }
            .onSuccess { balance ->
                val current = currentShop(shop)
                // Only the balance field is replaced; if the overview is still null, it stays null
                // and the new balance is dropped.
                setShopOverview(shop, current?.copy(balance = balance))
            }
            .onFailure { error ->
                setErrorText(refreshError, (error as? ApiException)?.message ?: "余额没有刷新成功，稍后再试。")
            }
        // Runs after either branch, so the refreshing flag is cleared on success and on failure
        // alike.
        setBalanceRefreshing(refreshing, false)
    }
}

internal fun isSheetOpen(state: MutableState<Boolean>): Boolean{
        return state.value
}
private fun setSheetOpen(state: MutableState<Boolean>,value: Boolean){
    state.value = value
}

internal fun currentShop(state: MutableState<ShopOverview?>): ShopOverview?{
    return state.value
}


internal fun isRefreshing(state: MutableState<Boolean>):Boolean{
    return state.value
}
private fun setRefreshing(state: MutableState<Boolean>,value: Boolean){
    state.value = value
}


internal fun readSheetTick(state: MutableIntState):Int{
        return state.intValue
}

private fun readNote(state: MutableState<String?>):String?{
    return state.value
}
private fun readDraft(state: MutableState<String?>):String?{
    return state.value
}

internal fun readCount(state: MutableIntState):Int{
    return state.intValue
}


internal fun readMessage(state: MutableState<String>):String{
    return state.value
}

internal fun isBusy(state: MutableState<Boolean>):Boolean{
    return state.value
}


internal fun readFailure(state: MutableState<Pair<String, String>?>):Pair<String, String>?{
    return state.value
}

internal fun isBalanceRefreshing(state: MutableState<Boolean>):Boolean{
    return state.value
}


internal fun readErrorText(state: MutableState<String?>):String?{
    return state.value
}



internal fun isSubmitting(state: MutableState<Boolean>):Boolean{
    return state.value
}

internal fun readSent(state: MutableState<GiftRecord?>):GiftRecord?{
    return state.value
}

private fun readOwnedTick(state: MutableIntState):Int{
    return state.intValue
}

internal fun owns(
    recipient: GiftRecipient?,
    ownedTick: MutableIntState,
    item: ShopItem,
):Boolean{
    // 读取 ownedTick,noteOwned 之后会重新计算
    if (readOwnedTick(ownedTick) < 0) return false
    // Without a recipient nothing can be owned, and every item stays selectable.
    if (recipient == null) return false
    // The recipient counts as owning an item in two cases: Gifts has already recorded the
    // ownership, or the item has no duration and the recipient is wearing its SKU. A worn item
    // that has a duration still counts as not owned.
    return Gifts.knownOwned(recipient.id, item.sku) ||
            (item.durationDaysOrNull == null && recipient.wornSkus.contains(item.sku))
}

/**
 * Sends the current selection and updates the sheet state with the outcome. The caller supplies
 * canSend, already computed from the same state.
 */
internal fun submit(
    recipient: GiftRecipient?,
    canSend: Boolean,
    isItem: Boolean,
    selected: GiftRef?,
    selectedItem: ShopItem?,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    failureState: MutableState<Pair<String, String>?>,
    api: GiftsApi,
    conversationId: Long?,
    countState: MutableIntState,
    messageState: MutableState<String>,
    view: View,
    onSent: (GiftSendResult) -> Unit,
    onDismiss: () -> Unit,
    shopState: MutableState<ShopOverview?>,
    sentState: MutableState<GiftRecord?>,
    targetName: String,
    graph: AppGraph,
    ownedTick: MutableIntState,
) {
    // Returns silently without a recipient, when sending is not allowed, or when the mode has no
    // selection. In those cases the busy flag is never set.
    val currentRecipient = recipient ?: return
    if (!canSend) return
    if (!isItem && selected == null) return
    if (isItem && selectedItem == null) return
    // Setting busy before the coroutine starts blocks a second tap, because canSend checks busy,
    // and it also blocks dismissal.
    setBusy(busyState, true)
    setFailure(failureState, null)
    scope.launch {
        runCatching {
            // Sends the kind string "item" or "gift" and passes both the gift key and the item
            // SKU. The count and the message are read from their state holders when the request is
            // built, not when submit was called.
            api.send(
                currentRecipient.id,
                conversationId,
                if (isItem) "item" else "gift",
                selected?.key,
                readCount(countState),
                selectedItem?.sku,
                readMessage(messageState),
            )
        }.onSuccess { result ->
            Haptics.confirm(view)
            // A result that carries a balance replaces the shown balance at once, without another
            // refresh call.
            result.balance?.let { balance ->
                val current = currentShop(shopState)
                setShopOverview(shopState, current?.copy(balance = balance))
            }
            // The record is handed to Gifts before onSent runs, so the caller's callback happens
            // after that update.
            Gifts.absorb(result.record)
            onSent(result)
            // If the result carries a message, the sheet closes. Otherwise a record switches the
            // sheet to the sent view, and a result with neither also closes it.
            if (result.message != null) onDismiss()
            else if (result.record != null) setSentRecord(sentState, result.record)
            else onDismiss()
        }.onFailure { error ->
            Haptics.reject(view)
            // Turns the error into a code and a text. The code picks any side effect below and is
            // later compared against insufficient_balance and ccw_not_bound.
            val failure = describeSendGiftError(error, targetName)
            // Each code runs its own side effect. not_giftable reloads the shop so the item list
            // is filtered again, and disabled or invalid_gift force a catalog reload. Any other
            // code only sets the failure.
            when (failure.first) {
                "insufficient_balance" -> {
                    // The verified balance replaces only the balance, so 1250 becomes balance = 1250.0.
                    // Nothing changes when the shop overview is null.
                    val verified = (error as? ApiException)?.verifiedBalance()
                    if (verified != null) {
                        val current = currentShop(shopState)
                        setShopOverview(shopState, current?.let { overview ->
                            overview.copy(balance = overview.balance.copy(balance = verified.toDouble()))
                        })
                    }
                }
                "not_giftable" -> runCatching { api.shop() }.onSuccess { setShopOverview(shopState, it) }
                "recipient_owns" -> {
                    // The ownership is recorded for the recipient, and the tick is incremented so
                    // owns is evaluated again and the tile is marked as owned.
                    selectedItem?.let {
                        Gifts.noteOwned(currentRecipient.id, it.sku)
                        setOwnedTick(ownedTick, readOwnedTick(ownedTick) + 1)
                    }
                }
                "disabled", "invalid_gift" -> Gifts.ensureCatalog(graph, force = true)
            }
            // Set after the side effects, so the shown failure and the refreshed data arrive
            // together.
            setFailure(failureState, failure)
        }
        // Runs once either branch has returned, so the sheet becomes dismissable and sendable
        // again.
        setBusy(busyState, false)
    }
}

/**
 * Runs [fn] only while the given flag is not set.
 */
private fun onSheetAction(fn: () -> Unit, imeExpanded: MutableState<Boolean>) {
    if (!imeExpanded.value) {
        fn()
    }
}

@Composable
private fun SheetHeader(title: String, onHistory: (() -> Unit)?) {
    val c = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 6.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(GiftColors.roseSoft),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(KcIcons.gift, GiftColors.rose, size = 17.dp)
        }
        Text(
            title,
            style = KcTheme.type.title,
            color = c.text,
            modifier = Modifier.padding(start = 10.dp).weight(1f),
        )
        if (onHistory != null) {
            // One interaction source drives both the press scale and the click, with the default
            // ripple turned off.
            val hi = rememberInteraction()
            Row(
                modifier = Modifier
                    .pressScale(hi)
                    .clip(CircleShape)
                    .clickable(interactionSource = hi, indication = null, onClick = onHistory)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(KcIcons.history, GiftColors.rose, size = 15.dp)
                Text("礼物记录", style = KcTheme.type.secondary, color = GiftColors.rose,
                    fontWeight = FontWeight.W600, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

/**
 * Card showing the chosen gift recipient, or a prompt to pick one when none is set.
 * The card is clickable only when [onPicker] is given.
 */
@Composable
internal fun RecipientCard(recipient: GiftRecipient?, onPicker: (() -> Unit)?) {
    val c = KcTheme.colors
    val type = KcTheme.type
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panelMuted)
            .clickable(enabled = onPicker != null) { onPicker?.invoke() }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a recipient, the card shows an add prompt; with one, it shows the avatar, the
        // name cut to one line, and an optional birthday chip.
        if (recipient == null) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(GiftColors.roseSoft),
                contentAlignment = Alignment.Center,
            ) {
                KcIcon(KcIcons.userPlus, tint = GiftColors.rose, size = 20.dp)
            }
            Text(
                "选择收礼人",
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                color = GiftColors.rose,
                style = type.rowTitle,
            )
            KcIcon(KcIcons.chevron, tint = c.subtle, size = 18.dp)
        } else {
            Avatar(recipient.avatarUrl, recipient.name, recipient.id, size = 40.dp)
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text("送给", color = c.muted, style = type.caption)
                Text(
                    recipient.name,
                    color = c.text,
                    fontWeight = FontWeight.W600,
                    style = type.rowTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (recipient.birthday) {
                BirthdayChip(Modifier.padding(start = 6.dp))
            }
            // The change-recipient hint appears only when a picker callback exists, matching the
            // card's clickable state.
            if (onPicker != null) {
                Text(
                    "换一个人",
                    modifier = Modifier.padding(start = 8.dp),
                    color = GiftColors.rose,
                    style = type.caption,
                    fontWeight = FontWeight.W600,
                )
                KcIcon(
                    KcIcons.chevron,
                    tint = GiftColors.rose.copy(alpha = 0.7f),
                    size = 14.dp,
                )
            }
        }
    }
}

/**
 * Small gold chip marking a birthday today.
 */
@Composable
fun BirthdayChip(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(GiftColors.gold.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(KcIcons.cake, tint = GiftColors.gold, size = 12.dp)
        Text(
            text = "今天生日",
            color = GiftColors.gold,
            fontSize = 11.sp,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(start = 3.dp),
        )
    }
}

/**
 * Gift tiles laid out in rows of four; the last row is padded with spacers
 * so its tiles keep the same width as the rows above.
 */
private const val GIFT_GRID_COLUMNS = 4

@Composable
internal fun GiftGrid(
    gifts: List<GiftRef>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // For example, six gifts form a row of four and a row of two; the second row gets two
        // spacers.
        gifts.chunked(GIFT_GRID_COLUMNS).forEach { rowGifts ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowGifts.forEach { gift ->
                    GiftTile(
                        gift,
                        gift.key == selectedKey,
                        Modifier.weight(1f),
                        { onSelect(gift.key) },
                    )
                }
                // Pad a partial last row so tiles keep their width.
                repeat(GIFT_GRID_COLUMNS - rowGifts.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A selectable gift tile showing the glyph, name and price, with a tier flag for tiers above 1.
 */
@Composable private fun GiftTile(ref: GiftRef, sel: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = KcTheme.colors
    val src = rememberInteraction()
    val pop = remember { Animatable(1f) }
    // Pops the glyph when the tile gets selected and settles it back when deselected.
    LaunchedEffect(sel) {
        // On selection the glyph snaps to 0.82 and springs to 1.12 with low damping, so it
        // overshoots before settling. It stays at 1.12 while selected and returns to 1 when
        // deselected.
        if (sel) {
            pop.snapTo(0.82f)
            pop.animateTo(1.12f, androidx.compose.animation.core.spring(dampingRatio = 0.42f, stiffness = 520f))
        } else pop.animateTo(1f, androidx.compose.animation.core.spring(dampingRatio = 0.8f, stiffness = 400f))
    }
    val shape = RoundedCornerShape(14.dp)
    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .pressScale(src)
                .clip(shape)
                .background(if (sel) GiftColors.roseSoft else c.panelMuted)
                .border(1.5.dp, if (sel) GiftColors.rose else Color.Transparent, shape)
                .clickable(interactionSource = src, indication = null, onClick = onClick)
                .padding(top = 10.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The scale is applied in the graphics layer, so the pop does not change the layout of
            // the tile.
            GiftGlyph(ref.icon, 44.dp, Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value })
            Text(
                ref.name, style = KcTheme.type.caption, color = c.text,
                fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
            )
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                CoinMark(11.dp)
                Text(coins(ref.price), Modifier.padding(start = 3.dp), fontSize = 11.sp, color = c.muted)
            }
        }
        if (ref.tier > 1) {
            // The negative y offset lifts the flag slightly above the tile's top edge.
            TierFlag(ref.tier, Modifier.align(Alignment.TopEnd).offset(x = 2.dp, y = (-4).dp))
        }
    }
}

// Draws a gradient-filled label whose colours and text depend on the tier.
@Composable
fun TierFlag(tier: Int, modifier: Modifier = Modifier) {
    // Tier 3 and above uses a fixed orange gradient and its own label; lower tiers use the rose
    // gradient.
    val colors = if (tier >= 3) {
        listOf(Color(0xFFFFB648), Color(0xFFF07B1F))
    } else {
        listOf(GiftColors.roseHi, GiftColors.rose)
    }
    Text(
        text = if (tier >= 3) "全屏" else "动效",
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Brush.horizontalGradient(colors))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Color.White,
        fontSize = 9.5.sp,
        fontWeight = FontWeight.W700,
        lineHeight = 12.sp,
    )
}

/**
 * Shortcut counts offered under the stepper; CountRow drops the ones above the limit.
 */
private val CountPresets = listOf(1, 5, 10, 66, 99)

@Composable
internal fun CountRow(count: Int, maxCount: Int, onChange: (Int) -> Unit) {
    val c = KcTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("数量", modifier = Modifier.weight(1f), color = c.text, style = KcTheme.type.rowTitle)
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(c.panelMuted)
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The minus key is inactive at 1, so the stepper cannot lower the count below 1.
                StepKey(KcIcons.minus, active = count > 1) { onChange(count - 1) }
                // When the count goes up, the new number slides in from below while the old one
                // leaves upward; a decrease reverses both directions.
                AnimatedContent(
                    targetState = count,
                    transitionSpec = {
                        val up = targetState > initialState
                        (fadeIn(tween(160)) +
                            slideInVertically { if (up) it / 2 else -it / 2 }) togetherWith
                            (fadeOut(tween(100)) +
                                slideOutVertically { if (up) -it / 2 else it / 2 })
                    },
                    label = "count",
                ) { value ->
                    Text(
                        value.toString(),
                        modifier = Modifier.width(44.dp),
                        color = c.text,
                        textAlign = TextAlign.Center,
                        style = KcTheme.type.number.copy(fontSize = 16.sp),
                    )
                }
                // The plus key is disabled at the limit and also clamps its value. For example,
                // with a limit of 10 and a count of 10, nothing is sent.
                StepKey(KcIcons.plus, active = count < maxCount) { onChange((count + 1).coerceAtMost(maxCount)) }
            }
        }

        // 快捷档位固定牵出：一跳即达 ×5 / ×66 / ×99，所选即重心而非附注。
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 超出上限的档位不出现（上限 1 → 仅 ×1），两端绝不放算得出却送不出的按钮。
            CountPresets.filter { it <= maxCount }.forEach { preset ->
                val selected = preset == count
                val pressed = rememberInteraction()
                Text(
                    "×$preset",
                    modifier = Modifier
                        .pressScale(pressed)
                        .clip(CircleShape)
                        .background(if (selected) GiftColors.roseSoft else c.panelMuted)
                        .border(1.dp, if (selected) GiftColors.rose.copy(0.5f) else Color.Transparent, CircleShape)
                        .clickable(interactionSource = pressed, indication = null) { onChange(preset) }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected) GiftColors.rose else c.muted,
                    fontWeight = if (selected) FontWeight.W700 else FontWeight.W500,
                    style = KcTheme.type.secondary,
                )
            }
        }
    }
}

@Composable
private fun StepKey(icon: androidx.compose.ui.graphics.vector.ImageVector, active: Boolean, onClick: () -> Unit) {
  val colors = KcTheme.colors
  val interactionSource = rememberInteraction()
  Box(
    modifier = Modifier
      .size(32.dp)
      .pressScale(interactionSource, pressed = 0.88f)
      .clip(RoundedCornerShape(9.dp))
      .background(if (active) colors.raised else androidx.compose.ui.graphics.Color.Transparent)
      .clickable(interactionSource = interactionSource, indication = null, enabled = active, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    KcIcon(
      icon,
      tint = if (active) colors.text else colors.subtle,
      size = 16.dp,
    )
  }
}

// Two tiles per row; a spacer keeps a lone last tile at half width.
@Composable
internal fun ItemGrid(
  items: List<ShopItem>,
  selectedSku: String,
  recipient: GiftRecipient?,
  owns: (ShopItem) -> Boolean,
  onSkuClick: (String) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
    items.chunked(2).forEach { row ->
      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.Top,
      ) {
        row.forEach { item ->
          val selected = item.sku == selectedSku
          ItemTile(
            item = item,
            selected = selected,
            owned = owns(item),
            recipient = recipient,
            modifier = Modifier.weight(1f),
          ) {
            onSkuClick(item.sku)
          }
        }
        // For example, five items give rows of 2, 2 and 1, and the last row gets one spacer.
        if (row.size == 1) Spacer(Modifier.weight(1f))
      }
    }
  }
}

/**
 * 礼物面板中的单个商品格：缩略预览、名称、周期角标与价格。
 */
@Composable
private fun ItemTile(
    item: ShopItem,
    selected: Boolean,
    owned: Boolean,
    recipient: GiftRecipient?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val src = rememberInteraction() // 自建交互源：点按缩放与点击共用
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .pressScale(src)
            .clip(shape)
            .background(if (selected) GiftColors.roseSoft else colors.panelMuted)
            .border(1.5.dp, if (selected) GiftColors.rose else Color.Transparent, shape)
            // 点格子交给调用方处理选中
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(8.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(84.dp).clip(RoundedCornerShape(10.dp)).background(colors.chat)
                // 已拥有的商品预览变淡
                .graphicsLayer { alpha = if (owned) 0.45f else 1f },
            contentAlignment = Alignment.Center,
        ) {
            // 有收礼人时以其为佩戴者预览；预览文字为空时用默认问候。
            GiftThing(
                null,
                item = GiftItemRef(item.sku, item.name, item.category, item.style, item.durationDaysOrNull),
                size = 60.dp,
                wearer = recipient?.let { Wearer(it.id, it.name, it.avatarUrl) },
                text = item.previewText.trim().ifBlank { "你好呀" },
            )
            if (owned) {
                Text("Ta 已拥有", modifier = Modifier.align(Alignment.TopStart).padding(6.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 6.dp, vertical = 1.dp),
                    color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.W600)
            }
        }
        Text(
            item.name, color = colors.text, style = KcTheme.type.secondary,
            fontWeight = FontWeight.W600, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp, start = 2.dp),
        )
        // 角标 + 金币同一行，中间用 weight 撑开两端。
        // 有周期的商品角标用金色，否则用灰色。
        val meta = item.durationDaysOrNull != null
        Row(Modifier.padding(top = 4.dp, start = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                termLabel(item.durationDaysOrNull), fontSize = 10.5.sp, fontWeight = FontWeight.W600,
                color = if (meta) GiftColors.gold else colors.muted,
                modifier = Modifier.clip(RoundedCornerShape(5.dp))
                    .background(if (meta) GiftColors.gold.copy(alpha = 0.14f) else colors.border)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
            Spacer(Modifier.weight(1f))
            CoinMark(11.dp)
            Text(formatCoins(item.price), color = colors.muted, fontSize = 11.5.sp, modifier = Modifier.padding(start = 3.dp))
        }
    }
}

// Message input field of the gift sheet: a single-line text field with a placeholder
// and a character counter beside it. Input longer than maxLength is ignored.
@Composable
internal fun MessageField(value: String, maxLength: Int, placeholder: String, onValueChange: (String) -> Unit) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.panelMuted)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("留言", color = colors.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(end = 12.dp))
        Box(modifier = Modifier.weight(1f).padding(vertical = 12.dp), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn in the same box under the field and shows only while the
            // value is empty.
            if (value.isEmpty()) {
                Text(placeholder, color = colors.subtle, style = KcTheme.type.body, maxLines = 1)
            }
            BasicTextField(
                value = value,
                onValueChange = { if (it.length <= maxLength) onValueChange(it) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = KcTheme.type.body.copy(color = colors.text),
                singleLine = true,
                cursorBrush = SolidColor(GiftColors.rose),
            )
        }
        Text(
            "${value.length}/$maxLength",
            color = colors.subtle,
            style = KcTheme.type.caption,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/**
 * Summary panel of the send sheet: what the gift costs, the current balance,
 * and what is left after sending (highlighted when the balance falls short).
 */
@Composable
internal fun Bill(
    cost: Int?,
    count: String?,
    balance: Double?,
    balanceFailed: Boolean,
    after: Double?,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panelMuted)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u82b1\u8d39", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            count?.let { Text(it, color = c.subtle, style = t.caption, modifier = Modifier.padding(end = 8.dp)) }
            // A null cost, for example an item tab with no selection, shows a placeholder instead
            // of a coin amount.
            if (cost != null) {
                CoinMark(15.dp)
                Text(
                    coins(cost),
                    color = GiftColors.rose,
                    style = t.number.copy(fontSize = 18.sp),
                    fontWeight = FontWeight.W800,
                    modifier = Modifier.padding(start = 4.dp),
                )
            } else {
                Text("\u2014", color = c.subtle, style = t.secondary)
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("\u73b0\u5728\u7684\u4f59\u989d", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            Text(
                when {
                    balance != null -> formatCoins(balance)
                    balanceFailed -> "\u2014"
                    else -> "\u52a0\u8f7d\u4e2d\u2026"
                },
                color = c.text, style = t.secondary,
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            Text("\u9001\u5b8c\u5269\u4e0b", color = c.muted, style = t.secondary, modifier = Modifier.weight(1f))
            Text(
                when {
                    after == null -> "\u2014"
                    // A negative remainder is shown as the missing amount in the danger colour.
                    // For example, after = −20 displays formatCoins(20).
                    after < 0 -> "\u4e0d\u591f\uff0c\u8fd8\u5dee ${formatCoins(-after)}"
                    else -> formatCoins(after)
                },
                color = if (after != null && after < 0) c.danger else c.text,
                style = t.secondary,
                fontWeight = if (after != null && after < 0) FontWeight.W600 else FontWeight.W400,
            )
        }
    }
}

/** Sent-gift confirmation: the gift pops in over a glow, followed by a summary and two buttons. */
@Composable
internal fun SentView(
  record: GiftRecord?,
  recipient: GiftRecipient?,
  giftName: String?,
  onSendAnother: () -> Unit,
  onDone: () -> Unit,
) {
  val colors = KcTheme.colors
  val type = KcTheme.type
  // Nothing is drawn without a record. The name falls back from the recipient to the record's
  // receiving user, then to a fixed pronoun.
  if (record == null) return
  val name = recipient?.name ?: record.toUser?.name ?: "Ta"
  val scale = remember { Animatable(0.3f) }
  val glow = remember { Animatable(0f) }
  // The glow fades in over 600 ms in a child coroutine while the gift springs from 0.3 to full
  // size, so the two animations run at the same time.
  LaunchedEffect(record.id) {
    launch { glow.animateTo(1f, tween(durationMillis = 600)) }
    scale.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 300f))
  }
  val rose = GiftColors.rose
  val gold = GiftColors.gold
  Column(
    Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 14.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(
      Modifier.size(150.dp).drawBehind {
        val a = glow.value
        // The circle fills the 150 dp box and is brightest gold at the centre. Its alpha follows
        // the glow value from 0 to 1.
        drawCircle(
          brush = Brush.radialGradient(
            listOf(
              gold.copy(alpha = a * 0.34f),
              rose.copy(alpha = a * 0.14f),
              Color.Transparent,
            ),
          ),
          radius = size.minDimension / 2,
        )
      },
      contentAlignment = Alignment.Center,
    ) {
      GiftThing(
        record.gift, record.item, 96.dp,
        Modifier.graphicsLayer {
          scaleX = scale.value; scaleY = scale.value
          // Tilt shrinks with scale: at 0.3 the rotation is −12.6°, at 1 it is 0. A spring
          // overshoot above 1 tilts it slightly the other way.
          rotationZ = (1f - scale.value) * -18f
        },
        recipient?.let { Wearer(it.id, it.name, it.avatarUrl) },
      )
    }
    // An item is named by its own name inside corner brackets; a gift uses giftThingLabel. The
    // closing bracket is added when the sentence is built.
    val what = if (record.item != null) "「${record.item.name}" else
      giftThingLabel(record.kind, record.gift, record.item, record.count)
    Text(what + (if (record.item != null) "」已经送给 " else " 已经送给 ") + name,
      color = colors.text, style = type.title, textAlign = TextAlign.Center,
      modifier = Modifier.padding(top = 4.dp))
    // Item sends get an extra sentence in front. Both kinds then report the record amount added to
    // the giftName value.
    val note = (if (record.item != null) "已经放进 Ta 的装扮里。" else "") +
      "Ta 的" + giftName + " +" + coins(record.amount) + "，礼物会出现在 Ta 的礼物墙上。"
    Text(note, color = colors.muted, style = type.secondary, textAlign = TextAlign.Center,
      modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
      // Only the second button uses the primary style.
      GiftButton("再送一个", Modifier.weight(1f), false, onClick = onSendAnother)
      GiftButton("完成", Modifier.weight(1f), onClick = onDone)
    }
  }
}

// UnboundView is the card that explains that gifts need a bound CCW account and offers
// the cancel and bind buttons.
@Composable
internal fun UnboundView(onCancel: () -> Unit, onBind: () -> Unit) {
    val c = KcTheme.colors
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 14.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(GiftColors.gold.copy(alpha = 0.12f))
                .padding(14.dp),
        ) {
            KcIcon(KcIcons.wallet, tint = GiftColors.gold, size = 22.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text("绑定 CCW 账号后才能送礼物", color = c.text, style = KcTheme.type.rowTitle, fontWeight = FontWeight.W600)
                Text(
                    "礼物是用金币送的：你在 CCW 给 KukeChat 官方作品投过多少币，这里就有多少，按绑定的 CCW 账号核实。绑定之后，以前投过的也算数。",
                    color = c.muted, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The bind button gets a weight of 1.6 against 1, so it is wider than cancel.
        Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GiftButton("取消", modifier = Modifier.weight(1f), primary = false, onClick = onCancel)
            GiftButton("去绑定 CCW 账号", modifier = Modifier.weight(1.6f), onClick = onBind)
        }
    }
}

@Composable
fun Note(text: String, tone: NoteTone = NoteTone.Plain) {
    val c = KcTheme.colors
    val (bg, fg) = when (tone) {
        NoteTone.Plain -> c.panelMuted to c.muted
        NoteTone.Warn -> c.warn.copy(alpha = 0.12f) to c.warn
        NoteTone.Danger -> c.danger.copy(alpha = 0.10f) to c.danger
    }
    Text(
        text,
        style = KcTheme.type.caption.copy(lineHeight = 18.sp),
        color = fg,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

@Composable
internal fun Quiet(text: String) {
    Text(
        text,
        style = KcTheme.type.secondary,
        color = KcTheme.colors.muted,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
    )
}

@Composable
fun GiftButton(
    text: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = KcTheme.colors
    val source = rememberInteraction()
    // Disabling fades the button to 0.42 alpha over 160 ms, and clicks are turned off together
    // with it.
    val alpha by animateFloatAsState(
        targetValue = if (enabled) 1f else 0.42f,
        animationSpec = tween(160), label = "giftBtn",
    )
    val fill: Brush = if (primary) {
        Brush.verticalGradient(listOf(GiftColors.roseHi, GiftColors.rose))
    } else {
        SolidColor(c.panelMuted)
    }
    Box(
        modifier = modifier
            .height(46.dp)
            .pressScale(source)
            .graphicsLayer { this.alpha = alpha }
            .clip(RoundedCornerShape(13.dp))
            .background(fill)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = KcTheme.type.rowTitle,
            fontWeight = FontWeight.W600,
            color = if (primary) Color.White else c.text,
            maxLines = 1,
        )
    }
}

/** A secondary action pill; dimmed while disabled. */
@Composable
internal fun SmallPill(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val inter = rememberInteraction()
    // The filled style uses the warn colour with white content; otherwise it uses a muted panel
    // with normal text.
    val content = if (filled) Color.White else colors.text
    Row(
        modifier = modifier
            .height(38.dp)
            .pressScale(inter)
            .graphicsLayer { alpha = if (enabled) 1f else 0.45f }
            .clip(RoundedCornerShape(11.dp))
            .background(if (filled) SolidColor(colors.warn) else SolidColor(colors.panelMuted))
            .clickable(interactionSource = inter, indication = null, enabled = enabled, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        KcIcon(icon, tint = content, size = 15.dp)
        Text(
            label,
            color = content,
            style = KcTheme.type.secondary,
            fontWeight = FontWeight.W600,
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}

/** The `×N` count mark. */
@Composable
fun CountMark(count: Int, size: TextUnit = 16.sp, modifier: Modifier = Modifier) {
    // Rendered in italic heavy rose text, with a size that can be overridden.
    Text(
        "×$count",
        color = GiftColors.rose,
        fontSize = size,
        fontWeight = FontWeight.W800,
        fontStyle = FontStyle.Italic,
        modifier = modifier,
    )
}
