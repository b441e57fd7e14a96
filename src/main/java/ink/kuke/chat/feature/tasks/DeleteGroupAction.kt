package ink.kuke.chat.feature.tasks

/** Click action that asks to delete [group]. */
private class DeleteGroupAction(
    private val onDeleteGroup: (TaskGroupDef) -> Unit,
    private val group: TaskGroupDef,
) : () -> Unit {
    /**
     * Always passes the group captured at construction, whatever the caller holds later.
     */
    override fun invoke() {
        onDeleteGroup(group)
    }
}
