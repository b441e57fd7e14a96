/*
 * Shows the keep-alive screen, with its back action going through the shell navigator.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import ink.kuke.chat.feature.space.KeepAliveScreen

@Composable
internal fun KeepAliveRouteContent(nav: NavHostController, appNav: MainShellAppNav) {
    // Remembered, keyed on both navigators, so recomposition reuses one callback.
    val onBack = remember(nav, appNav) { { appNav.back() } }
    KeepAliveScreen(onBack)
}
