package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User

// Content type for the search result rows; all rows share the same one
private object SearchFriendContentType : (User) -> Nothing? {
    /**
     * Nothing? allows only null, so every user gets the same result.
     */
    override operator fun invoke(user: User): Nothing? {
        return null
    }
}
