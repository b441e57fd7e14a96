/*
 * Shows the view model's creators as a horizontal lazy row of chips, and tapping a chip navigates
 * to that creator's user route.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

internal class HomeCreatorsRow(
    private val vm: HomeViewModel,
    private val nav: AppNav,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val rowContentPadding = PaddingValues(horizontal = 12.dp)
        val rowArrangement = Arrangement.spacedBy(4.dp)
        LazyRow(contentPadding = rowContentPadding, horizontalArrangement = rowArrangement) {
            val displayCreators = vm.creators
            // Items are keyed by creator id, so ids must be unique in the list, and item state
            // follows its creator when the list reorders; NullContentType gives every item a null
            // content type.
            items(
                count = displayCreators.size,
                key = { displayCreators[it].id },
                contentType = NullContentType,
            ) { index ->
                val creator = displayCreators[index]
                CreatorChip(creator) { nav.go(UserRoute(creator.id)) }
            }
        }
    }
}
