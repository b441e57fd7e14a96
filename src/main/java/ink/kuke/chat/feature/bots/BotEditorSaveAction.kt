/*
 * Bundles every state holder and dependency that save needs into a no-argument function object, so
 * any () -> Unit consumer, such as a button, can trigger a save. invoke forwards its fields to
 * save unchanged. save validates the name, builds the JSON body and launches create or update in
 * the stored scope. The MutableState fields are shared with whoever built this object, so that
 * owner sees every write save makes to error, saving and createdKey.
 */
package ink.kuke.chat.feature.bots

import kotlinx.coroutines.CoroutineScope

/**
 * Callback that saves the bot being edited in [BotEditorPage].
 */
internal class BotEditorSaveAction(
    private val scope: CoroutineScope,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val avatarUrl: androidx.compose.runtime.MutableState<String>,
    private val description: androidx.compose.runtime.MutableState<String>,
    private val functions: androidx.compose.runtime.MutableState<String>,
    private val commands: androidx.compose.runtime.MutableState<String>,
    private val isPublic: androidx.compose.runtime.MutableState<Boolean>,
    private val bot: Bot?,
    private val api: BotApi,
    private val view: android.view.View,
    private val onSaved: () -> Unit,
    private val createdKey: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        save(
            scope = scope,
            name = name,
            error = error,
            saving = saving,
            avatarUrl = avatarUrl,
            description = description,
            functions = functions,
            commands = commands,
            isPublic = isPublic,
            bot = bot,
            api = api,
            view = view,
            onSaved = onSaved,
            createdKey = createdKey,
        )
    }
}
