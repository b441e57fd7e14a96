/*
 * Holds a case's messages and optional post; fields missing from the input decode as an empty list
 * or null.
 */
package ink.kuke.chat.feature.jury

import kotlinx.serialization.Serializable

@Serializable
data class PrecedentCaseContent(
    val messages: List<CaseMessage> = emptyList(),
    val post: CasePost? = null,
)
