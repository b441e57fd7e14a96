/*
 * A click action that calls onOpen with the bound creator's id.
 */
package ink.kuke.chat.feature.feed

internal class OpenCreatorAction(
    private val onOpen: (Long) -> Unit,
    private val creator: CcwCreator,
) : () -> Unit {
    override fun invoke() = onOpen(creator.id)
}
