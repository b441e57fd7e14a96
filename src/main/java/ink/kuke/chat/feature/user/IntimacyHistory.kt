package ink.kuke.chat.feature.user

import kotlinx.serialization.Serializable

/** 亲密度逐日明细列表。 */
@Serializable
data class IntimacyHistory(val items: List<IntimacyHistoryDay> = emptyList())
