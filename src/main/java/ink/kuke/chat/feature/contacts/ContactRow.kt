/*
 * Contact list rows: each is either a letter header or one user.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User

internal sealed interface ContactRow {
    data class Header(
        val letter: Char,
    ) : ContactRow
    data class Person(
        val user: User,
    ) : ContactRow
}
