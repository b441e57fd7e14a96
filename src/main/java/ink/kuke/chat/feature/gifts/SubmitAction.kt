package ink.kuke.chat.feature.gifts

import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.ShopOverview
import kotlinx.coroutines.CoroutineScope

/** Submit action bound to the sheet's current state. */
internal fun SubmitAction(
    recipient: GiftRecipient?,
    ready: Boolean,
    isItem: Boolean,
    gift: GiftRef?,
    item: ShopItem?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<Pair<String, String>?>,
    api: GiftsApi,
    conversationId: Long?,
    count: MutableIntState,
    message: MutableState<String>,
    view: View,
    onSent: (GiftSendResult) -> Unit,
    onDismiss: () -> Unit,
    shop: MutableState<ShopOverview?>,
    sent: MutableState<GiftRecord?>,
    targetName: String,
    graph: AppGraph,
    ownedTick: MutableIntState,
): () -> Unit = {
    submit(
        recipient, ready, isItem, gift, item, scope, busy, failure, api, conversationId,
        count, message, view, onSent, onDismiss, shop, sent, targetName, graph, ownedTick,
    )
}
