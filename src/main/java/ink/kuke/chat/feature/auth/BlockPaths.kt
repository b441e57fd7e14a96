package ink.kuke.chat.feature.auth

import androidx.compose.ui.graphics.Path

/** Reusable outline buffer with a cache keyed on the layout geometry. */
class BlockPaths {
    val outline = Path()
    val tmp = Path()

    private var shape: BlockShape? = null
    /**
     * NaN never equals any float, so the first call always rebuilds the outline.
     */
    private var w = Float.NaN
    private var body = Float.NaN
    private var line0 = Float.NaN
    private var armTop = Float.NaN

    /** Rebuilds [outline] when the layout geometry changed, otherwise returns it as built before. */
    fun outlineFor(l: BlockLayout): Path {
        val dirty = l.shape != shape || l.w != w || l.body != body || l.line0 != line0 || l.armTop != armTop
        if (dirty) {
            outlinePath(outline, l)
            // The key is stored only after a rebuild, so a throwing outlinePath leaves the cache
            // dirty.
            shape = l.shape; w = l.w; body = l.body; line0 = l.line0; armTop = l.armTop
        }
        return outline
    }
}
