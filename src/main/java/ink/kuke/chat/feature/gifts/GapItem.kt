/*
 * Provides a reusable lazy-list item that adds a fixed 10 dp vertical gap.
 */
package ink.kuke.chat.feature.gifts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stored as a lambda value with a LazyItemScope receiver, so it can be passed straight in as the
 * content of a lazy-list item.
 */
@Suppress("ktlint", "detekt")
internal val gapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(10.dp))
}
