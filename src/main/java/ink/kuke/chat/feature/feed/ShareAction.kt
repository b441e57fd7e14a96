package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

/**
 * Marks the captured post as being shared by writing it into shared state.
 */
internal class ShareAction(
    private val post: Post,
    private val sharing: MutableState<Post?>,
) : Function0<Unit> {
    override fun invoke() {
        sharing.value = post
    }
}
