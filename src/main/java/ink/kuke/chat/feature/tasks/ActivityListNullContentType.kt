/*
 * A one-argument function that ignores its input and always returns null.
 */
package ink.kuke.chat.feature.tasks

internal object ActivityListNullContentType : kotlin.jvm.internal.Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
