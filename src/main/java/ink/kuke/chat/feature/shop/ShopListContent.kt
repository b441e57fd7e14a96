package ink.kuke.chat.feature.shop

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastState
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the shop list needs and passes it, plus the list scope, to shopScreenContent
 * when the list is built.
 */
class ShopListContent(
    private val products: List<ShopCategory>,
    private val history: List<List<ShopItem>>,
    private val overview: ShopOverview,
    private val type: KcType,
    private val nav: AppNav,
    private val selectedTab: Int,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val loader: Loader<ShopOverview>,
    private val context: Context,
    private val showPurchase: MutableState<Boolean>,
    private val showHistory: MutableState<String?>,
    private val balanceCoins: MutableLongState,
    private val colors: KcColors,
    private val pendingCoins: MutableLongState,
    private val onPurchase: Function1<ShopItem, Unit>,
    private val toast: ToastState,
    private val showGift: MutableState<String?>,
    private val category: ShopCategory,
    private val selected: MutableState<String?>
) : Function1<LazyListScope, Unit> {

    override fun invoke(p1: LazyListScope) {
        // Arguments are positional, so this order must match shopScreenContent's parameters; the
        // list scope always goes last.
        shopScreenContent(
            products,
            history,
            overview,
            type,
            nav,
            selectedTab,
            scope,
            graph,
            loader,
            context,
            showPurchase,
            showHistory,
            balanceCoins,
            colors,
            pendingCoins,
            onPurchase,
            toast,
            showGift,
            category,
            selected,
            p1
        )
    }
}
