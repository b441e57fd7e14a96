/*
 * Draws one row of a purchase history list for a lazy list. It takes an index into items and shows
 * the record's name, a caption with its source, China time and revocation state, and its price at
 * the end. invoke passes the lazy list's scope, index, composer and changed flags straight to the
 * itemRow lambda, which does all the layout.
 */
package ink.kuke.chat.feature.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.settings.chinaTime
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlin.jvm.functions.Function4

class HistorySheetItemsContent(
    private val items: List<PurchaseRecord>,
    private val type: KcType,
    private val colors: KcColors
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * index is the list index and must be within items, or itemRow throws.
     */
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A composable item lambda is compiled to (scope, index, Composer, changed) -> Unit, held as
        // a ComposableLambda: a cast to a 4-ary function type fails on it (its arity reads as 2).
        (itemRow as ComposableLambda).invoke(scope, index, composer, changed)
    }

    /**
     * The source label is chosen by record.source. For "gift" it is the giver's display name plus
     * "送的", or "朋友送的" when fromUser or displayName is null. Any unknown source reads "购买"; for
     * example, "level" gives "等级解锁".
     */
    private val itemRow: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val record = items[index]
        val sourceLabel = when (record.source) {
            "gift" -> record.fromUser?.displayName?.let { "$it 送的" } ?: "朋友送的"
            "grant" -> "后台赠送"
            "level" -> "等级解锁"
            else -> "购买"
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the price leaves, so the price stays
            // at the row's end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // A blank name falls back to "商品". Once revokedAt is set, the title is dimmed to
                // the muted colour.
                Text(
                    record.item.name.ifBlank { "商品" },
                    color = if (record.revokedAt == null) colors.text else colors.muted,
                    style = type.rowTitle
                )
                // This is empty when revokedAt is null. A revoked and refunded record gives " ·
                // 已被收回，币已退回".
                val revokedText = record.revokedAt?.let {
                    " · 已被收回" + (if (record.refunded) "，币已退回" else "")
                }.orEmpty()
                // The caption reads, for example, "后台赠送 · <time> · 已被收回".
                Text(
                    "$sourceLabel · ${chinaTime(record.createdAt)}$revokedText",
                    color = colors.muted,
                    style = type.caption
                )
            }
            // A price of zero or below shows "免费" instead of a coin amount.
            Text(
                if (record.price > 0) formatCoins(record.price) else "免费",
                color = colors.text,
                style = type.rowTitle
            )
        }
    }
}
