package ink.kuke.chat.feature.feed

/**
 * Passes each chosen sort key straight to the view model's selectSort.
 */
internal class SelectSortAction(private val vm: TopicViewModel) : Function1<String, Unit> {
    override fun invoke(sort: String) {
        vm.selectSort(sort)
    }
}
