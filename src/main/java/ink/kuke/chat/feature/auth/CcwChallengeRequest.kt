/*
 * Posts the username to the CCW challenge endpoint, decodes the JSON reply into a CcwChallenge,
 * and reports the outcome through the caller's state holders. Success stores the challenge and
 * switches mode to Ccw. Any exception, including a decode error, becomes a user-facing message in
 * ccwError.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Requests a CCW challenge for the given user and updates the sheet state with the outcome. */
internal class CcwChallengeRequest(
    private val graph: AppGraph,
    private val name: String,
    private val challenge: MutableState<CcwChallenge?>,
    private val mode: MutableState<ResetMode?>,
    private val ccwError: MutableState<String?>,
    private val requesting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result =
            runCatching {
                kcJson.decodeFromJsonElement(
                    CcwChallenge.serializer(),
                    graph.api.post(
                        "/auth/password-reset/ccw/challenge",
                        buildJsonObject {
                            put(
                                "username",
                                name,
                            )
                        },
                    ),
                )
            }
        // Neither branch clears the other's state, so an earlier error or challenge stays unless
        // the caller resets it.
        result.onSuccess { ch ->
            challenge.value = ch
            mode.value = ResetMode.Ccw
        }
        result.onFailure { e -> ccwError.value = e.userMessage() }
        // Runs after either outcome, because runCatching keeps exceptions from skipping this line.
        requesting.value = false
    }
}
