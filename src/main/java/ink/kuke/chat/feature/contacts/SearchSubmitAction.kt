/*
 * Submit handler that passes its captured scope, query state, result state and social API to
 * search each time it is invoked.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.User
import kotlinx.coroutines.CoroutineScope

internal class SearchSubmitAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val result: MutableState<Load<List<User>>>,
    private val social: SocialApi,
) : () -> Unit {
    override fun invoke() = search(scope, query, result, social)
}
