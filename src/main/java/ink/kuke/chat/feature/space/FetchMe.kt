/*
 * Requests /auth/me and decodes it as SpaceMe, returning null if the request or decoding fails.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson

suspend fun fetchMe(graph: AppGraph): SpaceMe? = runCatching {
    val raw = graph.api.get("/auth/me")
    kcJson.decodeFromJsonElement(SpaceMe.serializer(), raw)
}.getOrNull()
