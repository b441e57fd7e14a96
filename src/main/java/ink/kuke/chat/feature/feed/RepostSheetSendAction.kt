package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.User
import kotlinx.coroutines.CoroutineScope

/** Sends the repost. */
internal class RepostSheetSendAction(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val textState: MutableState<String>,
    private val api: PostsApi,
    private val post: Post,
    private val friends: List<User>,
    private val visibilityState: MutableState<String>,
    private val onDone: (Post) -> Unit,
) : () -> Unit {

    /**
     * Unlike the edit action, this has no canSave gate. Values are fixed when the action is
     * built, but the state holders are passed as-is.
     */
    override fun invoke() {
        repostSheetSend(
            scope = scope,
            sendingState = sendingState,
            errorState = errorState,
            textState = textState,
            api = api,
            post = post,
            friends = friends,
            visibilityState = visibilityState,
            onDone = onDone,
        )
    }
}
