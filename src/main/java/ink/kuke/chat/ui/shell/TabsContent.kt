/*
 * Animates switching between tab pages keyed on the current tab string, and marks the whole area
 * as the haze source that the bar state blurs.
 */
package ink.kuke.chat.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.space.ProfileDrawerState
import ink.kuke.chat.ui.components.easeSmooth

@Composable
internal fun TabsContent(
    current: String,
    barHaze: HazeState,
    holder: SaveableStateHolder,
    graph: AppGraph,
    nav: NavHostController,
    drawer: ProfileDrawerState,
) {
    // Each page goes through TabAnimatedContent so its saved state survives the switch. The
    // incoming page slides in from about 1.1% of its height: a 2000 px page starts 2000 * 10 / 892
    // = 22 px low, using integer division. The old page finishes fading out at 90 ms, while the
    // new one starts fading in at 60 ms, so they overlap for 30 ms.
    AnimatedContent(
        current,
        Modifier.fillMaxSize().haze(barHaze),
        transitionSpec = {
            // The incoming tab fades in after a short delay while sliding up slightly.
            (fadeIn(tween(210, 60, easeSmooth)) +
                slideInVertically(tween(210, easing = easeSmooth)) { it * 10 / 892 }) togetherWith
                fadeOut(tween(90))
        },
        label = "tab",
    ) { page ->
        TabAnimatedContent(page, holder, graph, nav, drawer)
    }
}
