/*
 * Loading and Failed fit any Load<T> because T is covariant, and only Ready carries a value.
 */
package ink.kuke.chat.feature.contacts

/** Simple three-state load result. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>

    data class Ready<T>(val value: T) : Load<T>

    data class Failed(val message: String) : Load<Nothing>
}
