/*
 * Fixed dp sizes for corner radii, bubble shape, spacing and component sizes, held in one object
 * rather than in the theme's color tokens.
 */
package ink.kuke.chat.ui.theme

import androidx.compose.ui.unit.dp

/** Shared radius, spacing and component size tokens. */
object KcDimens {
    /**
     * Corner radii grow from 6 dp up to 20 dp for sheets.
     */
    val radiusXs = 6.dp
    val radiusSm = 8.dp
    val radiusMd = 10.dp
    val radiusLg = 12.dp
    val radiusXl = 18.dp
    val radiusSheet = 20.dp

    val bubbleRadius = 14.dp
    val bubbleTail = 4.dp

    val pagePadding = 16.dp
    val cardMargin = 12.dp

    val topBar = 56.dp
    val bottomBar = 64.dp
    val rail = 76.dp
    val conversationRow = 72.dp
    val settingsRow = 52.dp
    val composerMin = 52.dp
}
