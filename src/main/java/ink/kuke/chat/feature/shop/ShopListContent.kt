/*
 * Acts as the content builder for the shop's lazy list: an instance is a function of LazyListScope
 * that adds nothing of its own. Lists, the shop overview, the active category and the callbacks
 * are fixed when the instance is built, so a changed value only reaches the list through a new
 * instance. The refreshing flag, refresh error, ready time, clock, busy slot and active key are
 * passed as state holders, not values, so shopScreenContent reads their current contents rather
 * than a copy taken at construction.
 */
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
    private val categories: List<ShopCategory>,
    private val rows: List<List<ShopItem>>,
    private val shop: ShopOverview,
    private val type: KcType,
    private val nav: AppNav,
    private val wait: Int,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val loader: Loader<ShopOverview>,
    private val context: Context,
    private val refreshingState: MutableState<Boolean>,
    private val refreshErrorState: MutableState<String?>,
    private val readyAtState: MutableLongState,
    private val colors: KcColors,
    private val now: MutableLongState,
    private val onPurchase: Function1<ShopItem, Unit>,
    private val toast: ToastState,
    private val equipBusy: MutableState<String?>,
    private val active: ShopCategory,
    private val activeKey: MutableState<String?>
) : Function1<LazyListScope, Unit> {

    /**
     * Returns Unit and makes exactly one call. Calling it again on a list scope repeats the same
     * call with the same captured values.
     */
    override fun invoke(list: LazyListScope) {
        // Arguments are positional, so this order must match shopScreenContent's parameters; the
        // list scope always goes last.
        shopScreenContent(
            categories,
            rows,
            shop,
            type,
            nav,
            wait,
            scope,
            graph,
            loader,
            context,
            refreshingState,
            refreshErrorState,
            readyAtState,
            colors,
            now,
            onPurchase,
            toast,
            equipBusy,
            active,
            activeKey,
            list
        )
    }
}
