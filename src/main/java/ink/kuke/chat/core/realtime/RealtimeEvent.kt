package ink.kuke.chat.core.realtime

import kotlinx.serialization.json.JsonObject

/** A server frame: its type and its raw JSON payload. */
data class RealtimeEvent(val type: String, val data: JsonObject)
