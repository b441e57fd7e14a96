package ink.kuke.chat.feature.jury

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function1

/** 列表内容 `LazyListScope.() -> Unit`，连同捕获的状态转交给 [jurySeniorList19]。 */
class JurySeniorLambda19(
    private val type: KcType,
    private val colors: KcColors,
    private val rows: MutableState<List<AppealReview>>,
    private val total: MutableIntState,
    private val scope: CoroutineScope,
    private val ctx: JuryCtx,
    private val loadingMore: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * The list scope is passed last, after every captured value, matching jurySeniorList19's
     * parameter order.
     */
    override fun invoke(listScope: LazyListScope) =
        jurySeniorList19(type, colors, rows, total, scope, ctx, loadingMore, listScope)
}
