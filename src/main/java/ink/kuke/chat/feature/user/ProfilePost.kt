package ink.kuke.chat.feature.user

/** A post as the profile page lists it (GET /posts/users/{id}): the feed's own post model. */
typealias ProfilePost = ink.kuke.chat.feature.feed.Post
