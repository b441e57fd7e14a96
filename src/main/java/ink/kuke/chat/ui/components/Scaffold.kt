package ink.kuke.chat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty default slot contents for the top and bottom bars. */
internal val NoTopBar: @Composable RowScope.() -> Unit = {}

/**
 * Default bottom bar slot that adds nothing to the row.
 */
internal val NoBottomBar: @Composable RowScope.() -> Unit = {}
