/*
 * Draws a custom slider thumb as a 20 dp solid white circle with a 2 dp shadow, the same for every
 * slider state.
 */
package ink.kuke.chat.feature.appearance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 自定义 thumb：带阴影的纯白实心圆。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AppearanceSliderThumb(sliderState: SliderState) {
    // The shadow comes before the background so it is drawn beneath the white fill, and both
    // follow the same circle outline.
    Box(
        Modifier
            .size(20.dp)
            .shadow(2.dp, CircleShape)
            .background(Color.White, CircleShape),
    )
}
