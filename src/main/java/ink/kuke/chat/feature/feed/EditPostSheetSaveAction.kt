/*
 * Wraps a single call to editPostSheetSave as a no-argument function object, so the save step can
 * be handed to anything expecting a () -> Unit. Each constructor value, including the canSave
 * flag, is forwarded unchanged on every call.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.kuke.chat.core.model.User
import kotlinx.coroutines.CoroutineScope

/** Saves the edit. */
internal class EditPostSheetSaveAction(
    private val canSave: Boolean,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val textState: MutableState<String>,
    private val api: PostsApi,
    private val post: Post,
    private val images: SnapshotStateList<String>,
    private val friends: List<User>,
    private val visibilityState: MutableState<String>,
    private val onSaved: (Post) -> Unit,
) : () -> Unit {

    /**
     * The plain values are fixed when the action is built, so a new instance is needed when they
     * change. The MutableState holders and the image list are passed as the same objects, so the
     * save function sees their contents at call time.
     */
    override fun invoke() {
        editPostSheetSave(
            canSave = canSave,
            scope = scope,
            savingState = savingState,
            errorState = errorState,
            textState = textState,
            api = api,
            post = post,
            images = images,
            friends = friends,
            visibilityState = visibilityState,
            onSaved = onSaved,
        )
    }
}
