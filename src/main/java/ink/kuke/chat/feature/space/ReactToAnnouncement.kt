/*
 * Sends one emoji reaction for an announcement and reconciles the locally held list with the
 * result. runCatching turns any thrown failure into a Result, which the success and failure
 * branches below check separately.
 */
package ink.kuke.chat.feature.space

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.feature.settings.Loader
import ink.kuke.chat.feature.settings.ToastState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Posts [emoji] as a reaction on announcement [a]. On success, syncs [loaderH] from the
 * reactions list the server returns; on failure, restores [before] and shows a toast.
 */
internal suspend fun reactToAnnouncement(
  graph: AppGraph,
  a: Announcement,
  emoji: String,
  loaderH: Loader<List<Announcement>>,
  toast: ToastState,
  scope: CoroutineScope,
  before: List<AnnReaction>,
) {
  val resp = runCatching {
    graph.api.post("/announcements/${a.id}/reactions", buildJsonObject { put("emoji", emoji) })
  }
  // If the response is not an object, or its reactions field is missing or not an array, arr is
  // null and a successful call changes nothing.
  val arr = (resp.getOrNull() as? JsonObject)?.get("reactions") as? JsonArray
  if (resp.isSuccess) {
    // Entries that fail to decode are dropped instead of failing the whole sync.
    val synced = arr?.mapNotNull { runCatching { kcJson.decodeFromJsonElement(AnnReaction.serializer(), it) }.getOrNull() }
    if (synced != null) loaderH.mutate { list -> list.map { if (it.id == a.id) it.copy(reactions = synced) else it } }
  }
  resp.onFailure { e ->
    loaderH.mutate { list -> list.map { if (it.id == a.id) it.copy(reactions = before) else it } }
    toast.show(e.userMessage(), scope)
  }
}
