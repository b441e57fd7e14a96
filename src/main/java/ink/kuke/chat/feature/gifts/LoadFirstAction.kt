/*
 * Packs the API, the direction and the state holders into a suspend function value, so that the
 * first-page load can be launched later as a coroutine block.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Loads the first page of gift records for the given direction.
internal class LoadFirstAction(
    private val error: MutableState<String?>,
    private val api: GiftsApi,
    private val direction: String,
    private val items: MutableState<List<GiftRecord>>,
    private val total: MutableIntState,
    private val sum: MutableIntState,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The receiving scope is ignored, and all the work goes to loadFirst with the captured
     * arguments in the same order.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadFirst(
            error,
            api,
            direction,
            items,
            total,
            sum,
        )
    }
}
