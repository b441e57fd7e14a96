package ink.kuke.chat.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** A group of blocks dragged together; position and lift are Compose state. */
class DragGroup(val blocks: List<LiveBlock>, val gx: Float, val gy: Float, x: Float, y: Float) {
    /**
     * These are Compose state, so moving the drag redraws readers without a new group.
     */
    var x by mutableFloatStateOf(x)
    var y by mutableFloatStateOf(y)
    val lift = AnimFloat(0f)
    /**
     * first() throws on an empty list, so blocks must never be empty.
     */
    val hat get() = blocks.first().isHat
    /** Total body height of the blocks. */
    val height get() = blocks.sumOf { it.to.body.toDouble() }.toFloat()
}
