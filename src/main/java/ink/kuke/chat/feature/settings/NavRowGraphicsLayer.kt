/*
 * Packages one navigation row's layer inputs as a function object whose invoke hands them, along
 * with the supplied GraphicsLayerScope, to graphicsLayerBlock.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * offsetState and elevation are kept as state holders, not plain floats, so graphicsLayerBlock
 * receives the holders themselves.
 */
private class NavRowGraphicsLayer(
    private val active: Boolean,
    private val shift: Animatable<Float, AnimationVector1D>,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val shape: RoundedCornerShape,
    private val offsetState: MutableFloatState,
    private val elevation: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Every call passes the same stored references.
     */
    override fun invoke(layerScope: GraphicsLayerScope) = graphicsLayerBlock(active, shift, scale, shape, offsetState, elevation, layerScope)
}
