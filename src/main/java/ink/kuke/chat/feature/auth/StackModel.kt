/*
 * Keeps a stack's position and blocks in Compose snapshot state, so that reads are observed;
 * height and topOf both sum each block's to.body.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class StackModel(
    x: Float, y: Float,
    blocks: List<LiveBlock>,
) {
    private val xState = mutableFloatStateOf(x)
    private val yState = mutableFloatStateOf(y)
    var x: Float get() = xState.floatValue; set(v) { xState.floatValue = v }
    var y: Float get() = yState.floatValue; set(v) { yState.floatValue = v }

    val blocks: SnapshotStateList<LiveBlock> = mutableStateListOf<LiveBlock>().also { it.addAll(blocks) }

    val height: Float get() = blocks.sumOf { it.to.body.toDouble() }.toFloat()
    /**
     * Adds the bodies of the blocks before index to y: 0 gives y, blocks.size gives y plus height,
     * and a larger index throws.
     */
    fun topOf(index: Int): Float {
        var t = y
        for (i in 0 until index) t += blocks[i].to.body
        return t
    }
}
