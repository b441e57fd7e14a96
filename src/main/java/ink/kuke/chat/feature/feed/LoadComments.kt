/*
 * Callable that reloads comments through vm.load(), used here as the retry action.
 */
package ink.kuke.chat.feature.feed

internal class LoadComments(val vm: PostViewModel) : () -> Unit {

    override fun invoke() {
        vm.load()
    }
}
