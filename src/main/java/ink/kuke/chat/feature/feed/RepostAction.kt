package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

/**
 * Marks the captured post as being reposted by writing it into shared state.
 */
internal class RepostAction(
    private val post: Post,
    private val reposting: MutableState<Post?>,
) : Function0<Unit> {
    override fun invoke() {
        reposting.value = post
    }
}
