/*
 * One report reason and its details_required flag, which defaults to false when missing from
 * serialized input.
 */
package ink.kuke.chat.feature.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportReason(
    val reason: String = "",
    @SerialName("details_required") val detailsRequired: Boolean = false,
)
