package ink.kuke.chat.feature.shop

/**
 * 读链单项结果：
 *   * [Ok]            —— 字段解析成功。
 *   * [UnknownField]  —— key 不属本域。
 *   * [Invalid]       —— 是本域 key，但值格式不对。
 */
internal sealed interface Read<out T> {
    data class Ok<out T>(val value: T) : Read<T>
    /**
     * Being Read<Nothing> with out T, these singletons fit any Read<T>.
     */
    data object UnknownField : Read<Nothing>
    data object Invalid : Read<Nothing>
}
