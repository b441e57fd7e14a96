package ink.kuke.chat.feature.gifts

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.ui.components.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setBalanceRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun refreshBalance(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    refreshError: MutableState<String?>,
    failure: MutableState<Pair<String, String>?>,
    api: GiftsApi,
    shop: MutableState<ShopOverview?>,
) {
    if (isBalanceRefreshing(refreshing)) return
    setBalanceRefreshing(refreshing, true)
    setErrorText(refreshError, null)
    setFailure(failure, null)
    scope.launch {
        runCatching { api.refreshBalance() }
            .onSuccess { balance ->
                val current = currentShop(shop)
                // If the shop overview has not loaded yet, it stays null and the refreshed balance
                // is dropped.
                setShopOverview(shop, current?.copy(balance = balance))
            }
            .onFailure { error ->
                setErrorText(refreshError, (error as? ApiException)?.message ?: "余额没有刷新成功，稍后再试。")
            }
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


internal fun readMessage(state: MutableState<String?>):String?{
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
    if (recipient == null) return false
    // A worn SKU counts as owned only when the item has no duration. A timed item that is only
    // worn can still be sent unless Gifts.knownOwned reports it.
    return Gifts.knownOwned(recipient.id, item.sku) ||
            (item.durationDaysOrNull == null && recipient.wornSkus.contains(item.sku))
}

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
    messageState: MutableState<String?>,
    view: View,
    onSent: (GiftSendResult) -> Unit,
    onDismiss: () -> Unit,
    shopState: MutableState<ShopOverview?>,
    sentState: MutableState<GiftRecord?>,
    targetName: String,
    graph: AppGraph,
    ownedTick: MutableIntState,
) {
    // Any missing precondition returns before busy or failure is touched, so a rejected tap leaves
    // the sheet state unchanged.
    val currentRecipient = recipient ?: return
    if (!canSend) return
    if (!isItem && selected == null) return
    if (isItem && selectedItem == null) return
    setBusy(busyState, true)
    setFailure(failureState, null)
    scope.launch {
        runCatching {
            // A "gift" send relies on selected and an "item" send on selectedItem. The other one
            // may be null.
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
            result.balance?.let { balance ->
                val current = currentShop(shopState)
                setShopOverview(shopState, current?.copy(balance = balance))
            }
            Gifts.absorb(result.record)
            onSent(result)
            // A returned message closes the sheet. Otherwise a record switches the sheet to the
            // sent view, and with neither the sheet also closes.
            if (result.message != null) onDismiss()
            else if (result.record != null) setSentRecord(sentState, result.record)
            else onDismiss()
        }.onFailure { error ->
            Haptics.reject(view)
            val failure = describeSendGiftError(error, targetName)
            when (failure.first) {
                "insufficient_balance" -> {
                    // The verified balance replaces only cents, so 1250 becomes cents = 1250.0.
                    // Nothing changes when the shop overview is null.
                    val verified = (error as? ApiException)?.verifiedBalance()
                    if (verified != null) {
                        val current = currentShop(shopState)
                        setShopOverview(shopState, current?.let { overview ->
                            overview.copy(balance = overview.balance.copy(cents = verified.toDouble()))
                        })
                    }
                }
                "not_giftable" -> runCatching { api.shop() }.onSuccess { setShopOverview(shopState, it) }
                "recipient_owns" -> {
                    selectedItem?.let {
                        Gifts.noteOwned(currentRecipient.id, it.sku)
                        // Bumping the tick makes owns() read it again, so the SKU just noted shows
                        // as owned.
                        setOwnedTick(ownedTick, readOwnedTick(ownedTick) + 1)
                    }
                }
                "disabled", "invalid_gift" -> Gifts.ensureCatalog(graph, force = true)
            }
            // This is set after the recovery steps, including the shop reload, so the error
            // appears with the refreshed data.
            setFailure(failureState, failure)
        }
        // Busy is cleared on both paths, after onSent and onDismiss have run.
        setBusy(busyState, false)
    }
}
