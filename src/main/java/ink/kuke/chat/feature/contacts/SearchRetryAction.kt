/*
 * Retry handler that reruns the shared search with its captured scope, query text, result holder
 * and social API.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.model.User
import kotlinx.coroutines.CoroutineScope

internal class SearchRetryAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val result: MutableState<Load<List<User>>>,
    private val social: SocialApi,
) : () -> Unit {
    /**
     * Makes exactly the same call as SearchSubmitAction, so a retry is simply a repeated submit.
     */
    override fun invoke() = search(scope, query, result, social)
}
