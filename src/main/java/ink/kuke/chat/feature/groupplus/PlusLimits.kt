/*
 * Holds group limits decoded from snake_case JSON keys, with defaults filling any missing key.
 * Both the full-membership check and the count text go through unlimitedMembers, so a null
 * memberLimit behaves like the explicit unlimited flag.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlusLimits(
    @SerialName("member_limit") val memberLimit: Int? = 200,
    @SerialName("member_limit_unlimited") val memberLimitUnlimited: Boolean = false,
    @SerialName("message_limit") val messageLimit: Int = 1000,
    @SerialName("file_enabled") val fileEnabled: Boolean = false,
    @SerialName("file_quota_bytes") val fileQuotaBytes: Long? = null,
    @SerialName("file_temp_max_bytes") val fileTempMaxBytes: Long? = null,
    @SerialName("featured_limit") val featuredLimit: Int = 100,
) {
    /** 显式不限或未给出成员上限时视为不限。 */
    val unlimitedMembers get() = memberLimitUnlimited || memberLimit == null
    /**
     * Full once count reaches the limit, not only past it: with the limit 200, a count of 200 is
     * full and 199 is not. It is never full when unlimited.
     */
    fun membersFull(count: Int) = !unlimitedMembers && count >= (memberLimit ?: Int.MAX_VALUE)

    /** 「当前 / 上限」文案；格式化由调用方决定。 */
    fun memberText(count: Int, format: (Int) -> String = { it.toString() }) =
        "${format(count)} / ${if (unlimitedMembers) "不限" else format(memberLimit ?: 0)}"
}
