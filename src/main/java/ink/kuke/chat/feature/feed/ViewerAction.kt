/*
 * Opens viewer state by storing the URL list and the starting index together as one pair.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

internal class ViewerAction(
    private val viewer: MutableState<Pair<List<String>, Int>?>,
) : Function2<List<String>, Int, Unit> {
    override fun invoke(
        urls: List<String>,
        idx: Int,
    ) {
        // Replaces any earlier pair in a single state write.
        viewer.value = urls to idx
    }
}
