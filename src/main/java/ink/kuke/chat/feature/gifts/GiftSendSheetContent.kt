/*
 * Renders the gift sheet's body for one step of its flow, picking the page from the sheetProgress
 * number. Step 1 asks the user to bind first, step 2 shows the sent record, and any other step
 * shows the send form followed by a fixed button row. The caller builds the class with plain
 * values already derived (such as total, after, short, ready and blockedItem) and with
 * MutableState holders that this code both reads and writes. Almost every edit in the form (tab,
 * gift, count, item or message) clears failure, so a stale error goes away as soon as the user
 * changes something. Sending is handed to a SubmitAction that receives the same shared holders.
 */
package ink.kuke.chat.feature.gifts

import android.view.View

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Segmented
import ink.kuke.chat.feature.shop.ShopBalance
import ink.kuke.chat.feature.shop.ShopItem
import ink.kuke.chat.feature.shop.ShopOverview
import ink.kuke.chat.ui.components.Haptics
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.SettingsPageRoute
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

// Content of the gift sheet's animated pages: the unbound view, the sent
// view, or the send form.
internal class GiftSendSheetContent(
    private val recipient: GiftRecipient?,
    private val charmLabel: String,
    private val onDismiss: () -> Unit,
    private val nav: AppNav,
    private val sent: MutableState<GiftRecord?>,
    private val onChangeRecipient: (() -> Unit)?,
    private val isItem: Boolean,
    private val gifts: List<GiftRef>,
    private val closed: Boolean,
    private val gift: GiftRef?,
    private val view: View,
    private val limits: GiftLimits,
    private val items: List<ShopItem>,
    private val item: ShopItem?,
    private val message: MutableState<String>,
    private val total: Int?,
    private val balance: ShopBalance?,
    private val after: Double?,
    private val short: Boolean,
    private val conversationId: Long?,
    private val type: KcType,
    private val colors: KcColors,
    private val shop: MutableState<ShopOverview?>,
    private val tab: MutableIntState,
    private val failure: MutableState<Pair<String, String>?>,
    private val catalogTried: MutableState<Boolean>,
    private val giftKey: MutableState<String?>,
    private val count: MutableIntState,
    private val ownedTick: MutableIntState,
    private val itemSku: MutableState<String?>,
    private val blockedItem: Boolean,
    private val targetName: String,
    private val catalog: State<GiftCatalog?>,
    private val shopFailed: MutableState<Boolean>,
    private val localShort: Double,
    private val donated: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: GiftsApi,
    private val uri: UriHandler,
    private val refreshing: MutableState<Boolean>,
    private val refreshError: MutableState<String?>,
    private val ready: Boolean,
    private val onSent: (GiftSendResult) -> Unit,
    private val graph: AppGraph,
    private val busy: MutableState<Boolean>,
) {
    // Called like a function with the current page number; sheetProgress alone selects what is
    // drawn.
    @Composable
    operator fun invoke(sheetAnim: AnimatedContentScope, sheetProgress: Int) {
        // Only 1 and 2 have their own pages; 0, 3, negative values and anything else fall through
        // to the send form.
        when (sheetProgress) {
            // Not bound yet: close the sheet and open the security settings.
            1 -> {
                // Remembered on onDismiss and nav, so the lambda is rebuilt only when one of them
                // changes; the sheet is dismissed before navigating to the "security" settings
                // route.
                val onSecurity = remember(onDismiss, nav) {
                    {
                        onDismiss()
                        nav.go(SettingsPageRoute("security"))
                    }
                }
                UnboundView(onCancel = onDismiss, onBind = onSecurity)
            }

            // Sent page, shown after a successful send.
            2 -> {
                // Read on each recomposition; the record is nullable and is passed to SentView as
                // it is.
                val record = sent.value
                // "Send another" only sets sent back to null, while "done" closes the whole sheet.
                val onDone = remember { { sent.value = null } }
                SentView(record, recipient, charmLabel, onSendAnother = onDone, onDone = onDismiss)
            }

            else -> {
                // In the inner column, weight(1f) gives the scrolling form all the height left
                // over after the button row has taken its own size.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The form scrolls; the action buttons stay put below.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // onChangeRecipient is nullable and is passed to the card as it is.
                        RecipientCard(recipient = recipient, onPicker = onChangeRecipient)

                        // 礼物 / 装扮 toggle, only when the shop overview is there.
                        if (shop.value != null) {
                            // Switching tabs also clears failure, so an error raised on one tab
                            // does not show on the other.
                            val onSelect = remember {
                                { i: Int ->
                                    tab.intValue = i
                                    failure.value = null
                                }
                            }
                            Segmented(
                                options = listOf("礼物", "装扮"),
                                selected = tab.intValue,
                                onSelect = onSelect,
                            )
                        }

                        // isItem decides between the gift picker with a count and the item picker.
                        if (!isItem) {
                            when {
                                // Wait for the first catalog load.
                                !catalogTried.value -> Quiet("加载中…")

                                // The two texts separate a closed gifting feature from an open one
                                // that simply lists no gifts.
                                gifts.isEmpty() -> Quiet(
                                    if (closed) "礼物功能现在关着，暂时送不了。"
                                    else "现在没有上架的礼物。",
                                )

                                else -> {
                                    // The key of the selected gift, or null when nothing is
                                    // selected; orEmpty turns null into a plain string for the
                                    // grid.
                                    val s = gift?.key
                                    // Keyed on view because the haptic tick needs it; picking a
                                    // gift stores the key, clears failure and ticks.
                                    val onGiftPick: (String) -> Unit = remember(view) {
                                        { it: String ->
                                            giftKey.value = it
                                            failure.value = null
                                            Haptics.tick(view)
                                        }
                                    }
                                    GiftGrid(gifts = gifts, selectedKey = s.orEmpty(), onSelect = onGiftPick)
                                    // Reading count here lets the row recompose when the count
                                    // changes; limits.countMax is passed as the row's upper limit.
                                    val c = count.intValue
                                    val onCount = remember {
                                        { it: Int ->
                                            count.intValue = it
                                            failure.value = null
                                        }
                                    }
                                    CountRow(c, limits.countMax, onCount)
                                }
                            }
                        } else {
                            // The item tab has its own empty message, and it has no loading state.
                            if (items.isEmpty()) {
                                Quiet("商店里现在没有可以送的装扮。")
                            } else {
                                val s = item?.sku
                                // Built once per recipient. It is handed the same ownedTick
                                // counter that SubmitAction gets below.
                                val ownsItem = remember(recipient) {
                                    OwnsShopItem(recipient = recipient, ownedTick = ownedTick)
                                }
                                // Same pattern as the gift pick: store the SKU, clear failure,
                                // tick.
                                val onItemPick: (String) -> Unit = remember(view) {
                                    { it: String ->
                                        itemSku.value = it
                                        failure.value = null
                                        Haptics.tick(view)
                                    }
                                }
                                ItemGrid(
                                    items = items,
                                    selectedSku = s.orEmpty(),
                                    recipient = recipient,
                                    owns = ownsItem,
                                    onSkuClick = onItemPick,
                                )
                                // The explanatory note appears only after an item is selected.
                                val it = item
                                if (it != null) {
                                    // Cases are checked in order, so blockedItem wins over the
                                    // duration. For example, an unblocked item with
                                    // durationDaysOrNull = 7 gets the timed text saying 7 days are
                                    // granted, or added to an existing expiry. A null duration
                                    // gets the permanent text, which says a recipient who already
                                    // owns it cannot receive it.
                                    val msg: String = when {
                                        blockedItem -> "$targetName 已经永久拥有「${it.name}」了，换一件送吧。"
                                        it.durationDaysOrNull != null -> "「${it.name}」是限时装扮：" +
                                            "送出后 $targetName 拥有 ${it.durationDaysOrNull} 天；" +
                                            "Ta 已经有的话在原来的到期时间上再加 ${it.durationDaysOrNull} 天。" +
                                            "不会自动换上。"
                                        else -> "「${it.name}」送出后 $targetName 永久拥有，" +
                                            "不会自动换上。Ta 已经有了的话送不出去，不会扣币。"
                                    }
                                    // Warn tone only in the blocked case; the two explanatory
                                    // texts use Plain.
                                    Note(msg, if (blockedItem) NoteTone.Warn else NoteTone.Plain)
                                }
                            }
                        }

                        val s = message.value
                        val m = recipient
                        // The birthday placeholder shows only when birthday is exactly true; a
                        // null recipient or a false value gets the generic prompt.
                        val hint = if (m?.birthday == true) "生日快乐！" else "说点什么（可以不写）"
                        // Keyed on the message holder; each edit writes the new text and clears
                        // failure.
                        val onMessage = remember(message) {
                            { it: String ->
                                message.value = it
                                failure.value = null
                            }
                        }
                        MessageField(
                            value = s,
                            maxLength = limits.messageMax,
                            placeholder = hint,
                            onValueChange = onMessage,
                        )

                        // Gifting closed while a catalog is still shown.
                        if (closed && catalog.value != null) {
                            Note("礼物功能现在关着，暂时送不了。", NoteTone.Danger)
                        }
                        // cost may be null. The count line appears only for gifts with a selection
                        // and a count above 1. For example, a price of 20 with count 3 shows the
                        // formatted 20 "× 3".
                        Bill(
                            cost = total,
                            count = if (!isItem && gift != null && count.intValue > 1) {
                                "${coins(gift.price)} × ${count.intValue}"
                            } else {
                                null
                            },
                            balance = balance?.balance,
                            balanceFailed = shopFailed.value,
                            after = after,
                        )

                        // Prompt shown while the balance falls short.
                        AnimatedVisibility(
                            visible = short,
                            enter = fadeIn() + expandVertically(),
                            exit = fadeOut() + shrinkVertically(),
                        ) {
                            // The footer receives the state holders themselves rather than their
                            // values, including failure, donated, refreshing, refreshError and
                            // shop.
                            BalanceFooter(
                                localShort = localShort,
                                failure = failure,
                                donated = donated,
                                scope = scope,
                                api = api,
                                uri = uri,
                                refreshing = refreshing,
                                refreshError = refreshError,
                                shop = shop,
                            )
                        }

                        // The balance may be a cached value.
                        val b = balance
                        // stale is checked only when a balance is present; with no balance, no
                        // warning is shown.
                        if (b != null && b.stale) {
                            Note("上次向 CCW 核实没有成功，余额可能不是最新的。", NoteTone.Warn)
                        }
                        // Any refresh error is shown in red. After it, failure is shown unless its
                        // code is insufficient_balance, or recipient_owns while blockedItem
                        // already shows the warning note.
                        refreshError.value?.let { Note(it, NoteTone.Danger) }

                        // A shortfall is already covered by the prompt above.
                        failure.value
                            ?.takeIf { it.first != "insufficient_balance" }
                            ?.takeIf { !(blockedItem && it.first == "recipient_owns") }
                            ?.let { Note(it.second, NoteTone.Danger) }

                        // The closing caption always states that the coins are spent and that the
                        // recipient gets the gift plus the same amount of charmLabel. Its second
                        // half depends on conversationId. With none, no chat message is sent and
                        // the gift goes straight to the gift wall. Otherwise a chat message is
                        // sent, and recalling it refunds nothing.
                        Text(
                            text = "送出的金币是花掉了，对方得到的是礼物和等量的$charmLabel，不是金币。" +
                                if (conversationId == null) {
                                    "从这里送不会发聊天消息，礼物直接出现在 Ta 的礼物墙上。"
                                } else {
                                    "送出后会在聊天里发一条礼物消息；撤回那条消息不会把礼物和金币退回来。"
                                },
                            color = colors.subtle,
                            style = type.caption,
                        )
                    }

                    // Action buttons stay outside the scroll.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                            .padding(top = 4.dp, bottom = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Cancel is disabled while busy so the sheet cannot be dismissed in the
                        // middle of a send.
                        GiftButton("取消", Modifier.weight(1f), false, onClick = onDismiss, enabled = !busy.value)
                        // Busy is checked first. The price appears only when total is non-null and
                        // ready is true; otherwise the label is the plain send text.
                        val s = if (busy.value) {
                            "正在送出…"
                        } else if (total != null && ready) {
                            "送出（${coins(total)} 币）"
                        } else {
                            "送出"
                        }
                        // Keys cover the values the action captures, so a new gift, item,
                        // recipient or conversation builds a fresh SubmitAction. busy, failure,
                        // count, shop, sent and ownedTick are handed over as holders and are not
                        // keys.
                        val onSend = remember(
                            recipient, ready, isItem, gift, item, scope, api, conversationId,
                            message, view, onSent, onDismiss, targetName, graph,
                        ) {
                            SubmitAction(
                                recipient = recipient,
                                ready = ready,
                                isItem = isItem,
                                gift = gift,
                                item = item,
                                scope = scope,
                                busy = busy,
                                failure = failure,
                                api = api,
                                conversationId = conversationId,
                                count = count,
                                message = message,
                                view = view,
                                onSent = onSent,
                                onDismiss = onDismiss,
                                shop = shop,
                                sent = sent,
                                targetName = targetName,
                                graph = graph,
                                ownedTick = ownedTick,
                            )
                        }
                        // Takes 1.8 times the width of the cancel button; its enabled state
                        // follows ready alone.
                        GiftButton(
                            text = s,
                            modifier = Modifier.weight(1.8f),
                            onClick = onSend,
                            enabled = ready,
                        )
                    }
                }
            }
        }
    }
}
