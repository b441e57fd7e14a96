package ink.kuke.chat.feature.teamup

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private const val DISCOVERY = 12
private const val PAGE = 40

/**
 * True only for JsonObject; arrays, primitives and JsonNull give false.
 */
fun JsonElement.isObject(): Boolean = this is JsonObject
