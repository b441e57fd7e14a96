/*
 * Marks the captured post as pending deletion by writing it into shared Compose state.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState

internal class DeleteAction(
    private val post: Post,
    private val deleting: MutableState<Post?>,
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = post
    }
}
