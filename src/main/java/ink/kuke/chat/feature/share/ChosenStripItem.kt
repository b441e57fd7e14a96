package ink.kuke.chat.feature.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Lazy list item that shows the strip of already chosen share targets.
internal class ChosenStripItem(
    private val model: ShareModel
) {
    /**
     * Draws the chosen strip from the model alone, once per lazy list item.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        ink.kuke.chat.feature.share.ChosenStrip(model)
    }
}
