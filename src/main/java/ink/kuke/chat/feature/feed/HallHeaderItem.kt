/*
 * Wraps HallHeader as a lazy list item, passing total as its count and showTitle unchanged.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun HallHeaderItem(
    total: Int,
    showTitle: Boolean,
): @Composable LazyItemScope.() -> Unit = {
    HallHeader(count = total, showTitle = showTitle)
}
