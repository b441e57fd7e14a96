/*
 * Describes a file storage quota as read from JSON, mapping snake_case keys onto Kotlin properties
 * and filling in defaults for any key that is absent.
 */
package ink.kuke.chat.feature.groupplus

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is missing, decoding falls back to state "locked", a 24 hour default TTL and a
 * 104857600 byte (100 × 1024 × 1024) per-file limit. Counters default to zero, and tier, grace
 * end, quota and temp limit stay null.
 */
@Serializable
data class FileQuota(
    val state: String = "locked",
    val tier: String? = null,
    @SerialName("grace_until") val graceUntil: String? = null,
    @SerialName("quota_bytes") val quotaBytes: Long? = null,
    @SerialName("used_bytes") val usedBytes: Long = 0,
    @SerialName("file_count") val fileCount: Int = 0,
    @SerialName("default_ttl_hours") val defaultTtlHours: Int = 24,
    @SerialName("max_file_bytes") val maxFileBytes: Long = 104857600L,
    @SerialName("free_bytes") val freeBytes: Long = 0,
    /** 临时空间上限（字节）；可为 null。 */
    @SerialName("temp_max_bytes") val tempMaxBytes: Long? = null,
    /** 是否启用文件夹；默认 false。 */
    @SerialName("folders_enabled") val foldersEnabled: Boolean = false,
    val direct: Boolean = false,
)
