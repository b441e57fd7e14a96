package ink.kuke.chat.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One block on stage: from→to geometry + animated position/visuals + path cache. */
class LiveBlock(val id: String, layout: BlockLayout,
    var code: String) {
    val isHat get() = id == "hat"
    var pendingLaunch: Int? = null
    var from by mutableStateOf(layout)
    var to by mutableStateOf(layout)
    val morph = AnimFloat(1f)   // 0..1, drives from→to interpolation
    val x = AnimFloat(28f)
    val y = AnimFloat(11f)
    var arriving by mutableStateOf(false)
    val alpha = AnimFloat(1f)   // per-block fade: out then in
    val scale = AnimFloat(1f)
    val glow = AnimFloat(0f)
    private var targetX = 28f
    private var targetY = 11f
    val paths = BlockPaths()
    // Layout interpolated from→to by the eased morph progress.
    fun current(): BlockLayout = if (morph.value >= 1f) to
        else lerpLayout(from, to, AuthEase.transform(morph.value))
    fun fades(): Pair<Float, Float> {
        // When settled, the outgoing layout is fully hidden and the incoming one fully shown.
        if (morph.value >= 1f) return 0f to 1f
        // Maps progress onto 320 units: fade-out runs over 0–150 and fade-in starts at 40 and
        // lasts 200 (320/1.6). At morph 0.5, p=160, so the outgoing layout is gone and the
        // incoming one is at eased 0.6.
        val p = morph.value * 320f
        val a = FadeOutEase.transform((p / 150f).coerceIn(0f, 1f))
        val b = FadeInEase.transform(((p - 40f) / (320f / 1.6f)).coerceIn(0f, 1f))
        return (1f - a) to b
    }

    /** Set the target; returns true if it changed (i.e. the block moves). */
    fun retarget(tx: Float, ty: Float): Boolean {
        // This is true when either coordinate differs, despite the name.
        val changedX = tx != targetX || ty != targetY
        targetX = tx; targetY = ty; return changedX
    }
}
