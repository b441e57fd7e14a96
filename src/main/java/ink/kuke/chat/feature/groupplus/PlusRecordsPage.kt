package ink.kuke.chat.feature.groupplus

/** 记录分页结果:总数 + 当前页 items。 */
class PlusRecordsPage(
    val items: List<PlusRecord>,
    val total: Int,
)
