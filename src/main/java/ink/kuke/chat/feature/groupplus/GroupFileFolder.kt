package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群文件夹；file_count 缺省为 0。 */
@Serializable
data class GroupFileFolder(
    val id: Long,
    val name: String = "",
    @SerialName("file_count") val fileCount: Int = 0,
)
