package ink.kuke.chat.feature.tasks

/**
 * Click action that asks to rename [group].
 */
private class RenameGroupAction(
    private val onRenameGroup: (TaskGroupDef) -> Unit,
    private val group: TaskGroupDef,
) : () -> Unit {
    /**
     * Always passes the group captured at construction, whatever the caller holds later.
     */
    override fun invoke() {
        onRenameGroup(group)
    }
}
