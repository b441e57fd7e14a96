package ink.kuke.chat.feature.groupplus

/**
 * 一页群文件：本页文件、总数与空间用量；在根目录时带文件夹列表，进了文件夹时带 [folder]。
 * [search] 为真表示这是搜索结果（跨所有文件夹）。
 */
class FilesPage(
    val items: List<GroupFile>,
    val total: Int,
    val quota: FileQuota,
    val folders: List<GroupFileFolder>,
    val folder: GroupFileFolder?,
    val search: Boolean,
    val canManageFolders: Boolean,
    val canTidyFolders: Boolean,
    val folderLimit: Int,
)
