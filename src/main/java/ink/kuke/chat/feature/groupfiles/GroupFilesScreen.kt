package ink.kuke.chat.feature.groupfiles

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.core.net.ApiException
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.core.ui.listTime
import ink.kuke.chat.feature.chat.Chip
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcConfirm
import ink.kuke.chat.feature.chat.KcSheet
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.SheetForm
import ink.kuke.chat.feature.chat.SheetRow
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.feature.groupplus.FileQuota
import ink.kuke.chat.feature.groupplus.GroupFile
import ink.kuke.chat.feature.groupplus.GroupFileFolder
import ink.kuke.chat.feature.groupplus.GroupPlusApi
import ink.kuke.chat.feature.groupplus.detailLong
import ink.kuke.chat.feature.groupplus.formatBytes
import ink.kuke.chat.feature.groupplus.remainingText
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.shell.GroupPlusRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val GROUP_FILES_PAGE_SIZE = 30

/** 根目录列表的缓存快照：再次打开时先画出来，再后台刷新。 */
class GroupFilesSnapshot(
    val files: List<GroupFile>,
    val total: Int,
    val quota: FileQuota?,
    val folders: List<GroupFileFolder>,
    val canManageFolders: Boolean,
    val canTidyFolders: Boolean,
    val folderLimit: Int,
)

/**
 * 群文件页：根目录列出文件夹和根目录文件，进文件夹只列其中的文件，搜索跨所有文件夹。
 * 右上角搜索、新建文件夹（根目录且可管理时）和上传；点文件打开下载 / 播放 / 移动 / 永久 / 删除，
 * 点文件夹右侧的「…」重命名或删除。上传、空间不足或未解锁时提示去群升级。
 */
@Composable
fun GroupFilesScreen(graph: AppGraph, conversationId: Long) {
    val nav = LocalAppNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = KcTheme.colors
    val type = KcTheme.type
    val api = remember(graph) { GroupPlusApi(graph) }
    val cache = remember(graph, conversationId) { graph.screenCache.slot<GroupFilesSnapshot>("groupfiles.$conversationId") }
    val snapshot = remember(conversationId) { cache.get() }
    val folder = remember(conversationId) { mutableStateOf<GroupFileFolder?>(null) }
    val searchOpen = remember(conversationId) { mutableStateOf(false) }
    val query = remember(conversationId) { mutableStateOf("") }
    val files = remember(conversationId) { mutableStateOf(snapshot?.files ?: emptyList()) }
    val total = remember(conversationId) { mutableStateOf(snapshot?.total ?: 0) }
    val loading = remember(conversationId) { mutableStateOf(false) }
    val refreshing = remember(conversationId) { mutableStateOf(false) }
    val loadingMore = remember(conversationId) { mutableStateOf(false) }
    val loadedKey = remember(conversationId) { mutableStateOf<Pair<Long, String>?>(if (snapshot != null) 0L to "" else null) }
    val quota = remember(conversationId) { mutableStateOf(snapshot?.quota) }
    val folders = remember(conversationId) { mutableStateOf(snapshot?.folders ?: emptyList()) }
    val canManageFolders = remember(conversationId) { mutableStateOf(snapshot?.canManageFolders ?: false) }
    val canTidyFolders = remember(conversationId) { mutableStateOf(snapshot?.canTidyFolders ?: false) }
    val folderLimit = remember(conversationId) { mutableStateOf(snapshot?.folderLimit ?: 50) }
    val error = remember(conversationId) { mutableStateOf<String?>(null) }
    val tick = remember { mutableStateOf(0) }
    val progress = remember { mutableStateOf<Pair<PickedFile, Float>?>(null) }
    val uploadJob = remember { mutableStateOf<Job?>(null) }
    val folderActing = remember { mutableStateOf<GroupFileFolder?>(null) }
    val acting = remember { mutableStateOf<GroupFile?>(null) }
    val needUpgrade = remember { mutableStateOf<String?>(null) }
    var pendingUpload by remember { mutableStateOf<PickedFile?>(null) }
    var moving by remember { mutableStateOf<GroupFile?>(null) }
    var deleting by remember { mutableStateOf<GroupFile?>(null) }
    var deletingFolder by remember { mutableStateOf<GroupFileFolder?>(null) }
    // null: no dialog; a folder: rename it; NEW_FOLDER: create one.
    var naming by remember { mutableStateOf<GroupFileFolder?>(null) }

    val conversation = graph.conversations.items.collectAsState().value.firstOrNull { it.id == conversationId }
    val staff = conversation?.myRole == "owner" || conversation?.myRole == "admin"
    val me = graph.session.session.value?.user?.id
    val stateName = quota.value?.state ?: "locked"
    // Grace keeps files readable and deletable, but only an active space takes uploads.
    val canUpload = stateName == "active"
    val searching = searchOpen.value && query.value.isNotBlank()

    val initialLoad = GroupFilesInitialLoad(
        folder, searchOpen, query, files, loading, refreshing, loadingMore, api, conversationId, cache, loadedKey,
        total, quota, folders, canManageFolders, canTidyFolders, folderLimit, error, context,
    )
    // Opening a folder, typing a keyword or a retry (tick) starts a fresh first page; typing waits a
    // moment so every keystroke does not fire a request.
    LaunchedEffect(conversationId, folder.value?.id, searchOpen.value, query.value, tick.value) {
        if (searching) delay(300)
        initialLoad.load()
    }
    LaunchedEffect(conversationId) {
        graph.realtime.events.collect(
            RealtimeFolderCollector(
                conversationId, context, null, scope, folder, files, total, error, loading, searchOpen, query,
                refreshing, loadingMore, api, cache, loadedKey, quota, folders, canManageFolders, canTidyFolders, folderLimit,
            ),
        )
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingUpload = describePicked(context, uri)
    }
    val goBack: () -> Unit = {
        when {
            searchOpen.value -> { searchOpen.value = false; query.value = "" }
            folder.value != null -> goRoot(folder, files, total, error, loading)
            else -> nav.back()
        }
    }
    BackHandler(enabled = searchOpen.value || folder.value != null, onBack = goBack)

    KcPage(
        folder.value?.name ?: "群文件",
        goBack,
        actions = {
            if (!searchOpen.value) TopAction(KcIcons.search, "搜索") { searchOpen.value = true }
            if (folder.value == null && !searchOpen.value && canManageFolders.value && folders.value.size < folderLimit.value) {
                TopAction(KcIcons.plus, "新建文件夹") { naming = NEW_FOLDER }
            }
            if (canUpload) {
                TopAction(KcIcons.upload, "上传") {
                    if (progress.value != null) toast(context, "正在上传，等这个传完再传下一个")
                    else picker.launch(arrayOf("*/*"))
                }
            }
        },
    ) {
        GroupFilesScreenBody(
            scope, api, conversationId, cache, context, searchOpen, query, refreshing, folder, files, loading,
            loadingMore, loadedKey, total, quota, folders, canManageFolders, canTidyFolders, folderLimit, error,
            searching, staff, graph, nav, type, colors, canUpload, stateName, tick, progress, uploadJob,
            folderActing, acting,
        )
    }

    pendingUpload?.let { picked ->
        UploadSheet(picked, folder.value, quota.value, onDismiss = { pendingUpload = null }) { announce, permanent ->
            pendingUpload = null
            val target = folder.value
            progress.value = picked to 0f
            uploadJob.value = scope.launch {
                uploadGroupFileAndRefresh(
                    graph, context, conversationId, picked, announce, permanent, target, progress, folder, searchOpen,
                    query, files, loading, refreshing, loadingMore, api, cache, loadedKey, total, quota, folders,
                    canManageFolders, canTidyFolders, folderLimit, error, needUpgrade,
                )
            }
        }
    }

    acting.value?.let { file ->
        val close = { acting.value = null }
        KcSheet(onDismiss = close, title = file.name) {
            FileDownloadRows(graph, conversationId, file.id, file.name, file.size, file.contentType, close)
            if (!file.expired && (canTidyFolders.value || canManageFolders.value) && !searchOpen.value) {
                SheetRow("移动到…", { close(); moving = file }, KcIcons.folder, file.folderName)
            }
            if (staff && !file.expired) {
                SheetRow(if (file.permanent) "转为限时文件" else "转为永久文件", {
                    close()
                    scope.launch { PermanentToggle(api, conversationId, file, context) { tick.value++ }() }
                }, KcIcons.clock)
            }
            if (staff || (me != null && file.uploaderId == me)) {
                SheetRow("删除", { close(); deleting = file }, KcIcons.trash, danger = true)
            }
        }
    }

    moving?.let { file ->
        val foldersEnabled = quota.value?.foldersEnabled == true
        KcSheet(onDismiss = { moving = null }, title = "移动到") {
            MoveSheetContent(
                file, type, colors, folders.value, foldersEnabled,
                if (foldersEnabled) null else "当前档位不能使用文件夹，文件只能放在根目录。",
            ) { target ->
                moving = null
                scope.launch {
                    folder.moveFileToFolder(
                        api, conversationId, file, target, context, searchOpen, query, files, loading, refreshing,
                        loadingMore, cache, loadedKey, total, quota, folders, canManageFolders, canTidyFolders, folderLimit, error,
                    )
                }
            }
        }
    }

    folderActing.value?.let { f ->
        val close = { folderActing.value = null }
        KcSheet(onDismiss = close, title = f.name) {
            SheetRow("重命名", { close(); naming = f }, KcIcons.edit)
            if (canManageFolders.value) SheetRow("删除文件夹", { close(); deletingFolder = f }, KcIcons.trash, danger = true)
        }
    }

    naming?.let { f ->
        val creating = f === NEW_FOLDER
        FolderNameSheet(if (creating) "" else f.name, if (creating) "新建文件夹" else "重命名文件夹", onDismiss = { naming = null }) { name ->
            naming = null
            scope.launch {
                runCatching {
                    if (creating) api.createFolder(conversationId, name) else api.renameFolder(conversationId, f.id, name)
                }.onSuccess { saved ->
                    // The folders event may have reloaded the list with the new folder before this reply came.
                    folders.value = if (creating) folders.value.filter { it.id != saved.id } + saved else folders.value.map { if (it.id == saved.id) saved else it }
                    if (folder.value?.id == saved.id) folder.value = saved
                    toast(context, if (creating) "已新建「${saved.name}」" else "已重命名")
                }.onFailure { toast(context, it.folderErrorMessage()) }
            }
        }
    }

    deleting?.let { file ->
        KcConfirm("删除文件", "「${file.name}」删除后，群成员都不能再下载。", "删除", danger = true, onConfirm = {
            deleting = null
            scope.launch {
                deleteGroupFileAction(
                    api, conversationId, file, context, files, total, folder, searchOpen, query, loading, refreshing,
                    loadingMore, cache, loadedKey, quota, folders, canManageFolders, canTidyFolders, folderLimit, error,
                )
            }
        }, onDismiss = { deleting = null })
    }

    deletingFolder?.let { f ->
        KcConfirm("删除文件夹", "「${f.name}」里的文件会移回根目录，不会被删除。", "删除", danger = true, onConfirm = {
            deletingFolder = null
            scope.launch {
                deleteFolderAndReload(
                    api, conversationId, f, context, folders, folder, files, total, error, loading, searchOpen, query,
                    refreshing, loadingMore, cache, loadedKey, quota, canManageFolders, canTidyFolders, folderLimit,
                )
            }
        }, onDismiss = { deletingFolder = null })
    }

    needUpgrade.value?.let { message ->
        KcConfirm("需要群升级", message, "去看看", onConfirm = {
            needUpgrade.value = null
            nav.go(GroupPlusRoute(conversationId, "files"))
        }, onDismiss = { needUpgrade.value = null })
    }
}

/** 新建文件夹对话框用的占位（不会发给服务端）。 */
private val NEW_FOLDER = GroupFileFolder(id = -1)

@Composable
private fun TopAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        KcIcon(icon, KcTheme.colors.text, size = 22.dp, contentDescription = label)
    }
}

/** 上传前的选项：是否在群里发消息通知、是否永久保存（群空间有额度时才有）。 */
@Composable
private fun UploadSheet(
    picked: PickedFile,
    folder: GroupFileFolder?,
    quota: FileQuota?,
    onDismiss: () -> Unit,
    onUpload: (announce: Boolean, permanent: Boolean) -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    var announce by remember { mutableStateOf(true) }
    var permanent by remember { mutableStateOf(false) }
    val hasSpace = (quota?.quotaBytes ?: 0L) > 0L
    KcSheet(onDismiss = onDismiss, title = "上传文件") {
        SheetForm {
            Text(
                if (picked.size >= 0) "${picked.name} · ${formatBytes(picked.size)}" else picked.name,
                color = colors.text, style = type.rowTitle, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (folder != null) "放到「${folder.name}」" else "放到根目录",
                color = colors.muted, style = type.caption,
            )
            OptionRow("在群里发消息通知大家", announce) { announce = it }
            if (hasSpace) OptionRow("永久保存（占用群空间）", permanent) { permanent = it }
            Text(
                if (permanent) "永久文件会一直保留，直到被删除。"
                else "限时文件保留 ${ttlLabel(quota?.defaultTtlHours ?: 24)}，到期自动删除。",
                color = colors.subtle, style = type.caption,
            )
            KcButton("上传", { onUpload(announce, permanent && hasSpace) }, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun OptionRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = KcTheme.colors.text, style = KcTheme.type.body)
        KcSwitch(checked, onChange)
    }
}

/** 输入文件夹名；空白名不能提交。 */
@Composable
private fun FolderNameSheet(initial: String, title: String, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    KcSheet(onDismiss = onDismiss, title = title) {
        SheetForm {
            KcTextField(name, { name = it.take(40) }, "文件夹名称", Modifier.fillMaxWidth())
            KcButton("确定", { onSubmit(name.trim()) }, Modifier.fillMaxWidth(), enabled = name.isNotBlank())
        }
    }
}

/**
 * 拉一页群文件。列表键是（所在文件夹 id，根目录为 0；搜索词）：键变了或 [reset] 时从头拉并替换列表，
 * 否则在末尾追加下一页。[silent] 不显示任何加载态。搜索打开但没有搜索词时不请求。
 * 在根目录不搜索时，结果带回文件夹列表与权限，并写入缓存快照。
 */
internal suspend fun loadGroupFiles(
    folder: MutableState<GroupFileFolder?>,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    files: MutableState<List<GroupFile>>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    api: GroupPlusApi,
    conversationId: Long,
    cache: CacheSlot<GroupFilesSnapshot>,
    loadedKey: MutableState<Pair<Long, String>?>,
    total: MutableState<Int>,
    quota: MutableState<FileQuota?>,
    folders: MutableState<List<GroupFileFolder>>,
    canManageFolders: MutableState<Boolean>,
    canTidyFolders: MutableState<Boolean>,
    folderLimit: MutableState<Int>,
    error: MutableState<String?>,
    context: Context,
    reset: Boolean = false,
    silent: Boolean = false,
) {
    val q = if (searchOpen.value) query.value.trim() else ""
    if (searchOpen.value && q.isEmpty()) return
    val folderId = folder.value?.id
    val key = (folderId ?: 0L) to q
    // False once the user has moved to another folder or keyword; that newer load owns the list.
    fun current() = key == (folder.value?.id ?: 0L) to (if (searchOpen.value) query.value.trim() else "")
    val fresh = reset || loadedKey.value != key
    if (!fresh && (loading.value || loadingMore.value || files.value.size >= total.value)) return
    when {
        !fresh -> loadingMore.value = true
        silent -> Unit
        files.value.isEmpty() || loadedKey.value != key -> loading.value = true
        else -> refreshing.value = true
    }
    try {
        val offset = if (fresh) 0 else files.value.size
        val page = api.files(conversationId, q, GROUP_FILES_PAGE_SIZE, offset, if (q.isEmpty()) folderId else null)
        if (!current()) return
        files.value = if (fresh) page.items else (files.value + page.items).distinctBy { it.id }
        total.value = page.total
        quota.value = page.quota
        canManageFolders.value = page.canManageFolders
        canTidyFolders.value = page.canTidyFolders
        folderLimit.value = page.folderLimit
        if (folderId == null && q.isEmpty()) folders.value = page.folders
        loadedKey.value = key
        error.value = null
        if (fresh && folderId == null && q.isEmpty()) {
            cache.put(
                GroupFilesSnapshot(
                    files.value, page.total, page.quota, page.folders, page.canManageFolders, page.canTidyFolders, page.folderLimit,
                ),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (!current()) return
        error.value = e.userMessage()
        if (files.value.isNotEmpty() && !silent) toast(context, e.userMessage())
    } finally {
        if (current()) {
            loading.value = false
            refreshing.value = false
            loadingMore.value = false
        }
    }
}

/** 回到根目录：清掉当前列表，由页面按新的键重新拉取。 */
internal fun goRoot(
    folder: MutableState<GroupFileFolder?>,
    files: MutableState<List<GroupFile>>,
    total: MutableState<Int>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    folder.value = null
    files.value = emptyList()
    total.value = 0
    error.value = null
    loading.value = true
}

/** 进入文件夹：清掉当前列表，由页面按新的键重新拉取。 */
internal fun openFolder(
    folder: MutableState<GroupFileFolder?>,
    files: MutableState<List<GroupFile>>,
    total: MutableState<Int>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    item: GroupFileFolder,
) {
    folder.value = item
    files.value = emptyList()
    total.value = 0
    error.value = null
    loading.value = true
}

/** 群文件 / 文件夹操作的失败文案。 */
internal fun Throwable.folderErrorMessage(): String {
    val e = this as? ApiException ?: return userMessage()
    return when (e.code) {
        "folder_limit", "folder_limit_reached" -> "文件夹数量已经到上限了"
        "folder_exists", "folder_name_taken" -> "已经有同名的文件夹了"
        "folder_not_found" -> "文件夹已经不在了"
        "folders_disabled", "folders_locked" -> "当前档位不能使用文件夹"
        "files_locked" -> "群文件还没有解锁，升级到 Pro 后才能上传"
        "files_read_only" -> "群文件在宽限期，只能下载和删除"
        "quota_exceeded" -> "群空间不够了，删掉一些文件或升级后再传"
        "file_too_large" -> e.detailLong("max_file_bytes")?.let { "单个文件不能超过 ${formatBytes(it)}" } ?: "文件太大了"
        "file_not_found" -> "文件已经不在了"
        else -> e.message
    }
}

/** 保留时长文案：整天数且至少两天时按天，否则按小时。 */
internal fun ttlLabel(hours: Int): String =
    if (hours >= 48 && hours % 24 == 0) "${hours / 24} 天" else "$hours 小时"

/** 文件夹行：点开进入；有管理或整理权限时右侧给出「…」。 */
@Composable
internal fun FolderRow(folder: GroupFileFolder, onOpen: () -> Unit, onActing: (() -> Unit)?) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.panel).clickable(onClick = onOpen)
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(colors.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { KcIcon(KcIcons.folder, colors.accent, size = 20.dp) }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(folder.name, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${folder.fileCount} 个文件", color = colors.muted, style = type.caption)
        }
        if (onActing != null) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onActing), contentAlignment = Alignment.Center) {
                KcIcon(KcIcons.more, colors.subtle, size = 20.dp, contentDescription = "更多")
            }
        } else {
            KcIcon(KcIcons.chevron, colors.subtle, Modifier.padding(end = 10.dp), 18.dp)
        }
    }
}

/** 文件行：类型图标、名称、大小 · 上传者 · 时间，以及保留状态；搜索时带上所在文件夹。 */
@Composable
internal fun FileRow(file: GroupFile, searching: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val status = when {
        file.expired -> "已过期"
        file.permanent -> "永久"
        else -> remainingText(file.expiresAt)?.let { "$it 后过期" } ?: if (file.temporary) "临时" else "限时"
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.panel).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(colors.panelMuted),
            contentAlignment = Alignment.Center,
        ) {
            KcIcon(fileIcon(file.name, file.contentType), if (file.expired) colors.subtle else colors.accent, size = 20.dp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                file.name, color = if (file.expired) colors.subtle else colors.text, style = type.rowTitle,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            val meta = buildList {
                add(formatBytes(file.size))
                file.uploader?.displayName?.let { add(it) }
                listTime(file.createdAt).takeIf { it.isNotEmpty() }?.let { add(it) }
                if (searching) add(file.folderName?.let { "「$it」" } ?: "根目录")
            }.joinToString(" · ")
            Text(meta, color = colors.muted, style = type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            status, Modifier.padding(start = 8.dp),
            color = when {
                file.expired -> colors.warn
                file.permanent -> colors.accent
                else -> colors.subtle
            },
            style = type.caption,
        )
    }
}

/** 群空间卡：状态、用量与默认保留时长（群主和管理员可改）；未解锁或宽限期时可去群升级页。 */
@Composable
internal fun QuotaCard(quota: FileQuota, staff: Boolean, onSetTtl: (Int) -> Unit, onOpenFiles: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val space = quota.quotaBytes?.takeIf { it > 0 }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.panel).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("群空间", Modifier.weight(1f), color = colors.text, style = type.rowTitle)
            Text(
                when {
                    quota.state == "locked" -> "未解锁"
                    quota.state == "grace" -> "宽限期，只读"
                    space != null -> "${formatBytes(quota.usedBytes)} / ${formatBytes(space)}"
                    else -> "仅临时文件"
                },
                color = if (quota.state == "grace") colors.warn else colors.muted, style = type.secondary,
            )
        }
        if (space != null && quota.state != "locked") {
            KcProgressBar(quota.usedBytes.toFloat() / space, height = 6.dp)
        }
        Text(
            when (quota.state) {
                "locked" -> "群文件需要群升级 Pro 及以上。"
                "grace" -> "档位已到期，${quota.graceUntil?.let { "${listTime(it)} 前" } ?: ""}可以下载和删除，续费后恢复上传。"
                else -> "共 ${quota.fileCount} 个文件 · 单个文件最大 ${formatBytes(quota.maxFileBytes)}"
            },
            color = colors.subtle, style = type.caption,
        )
        if (quota.state != "active" || space == null) {
            Text(
                "查看群升级",
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenFiles).padding(vertical = 4.dp),
                color = colors.accent, style = type.caption, fontWeight = FontWeight.W600,
            )
        }
        if (staff && quota.state == "active") {
            Text("新文件默认保留", color = colors.muted, style = type.caption)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (h in listOf(24, 168, 720)) {
                    Chip(ttlLabel(h), quota.defaultTtlHours == h) { if (quota.defaultTtlHours != h) onSetTtl(h) }
                }
            }
        }
    }
}

/** 搜索框：输入即搜，「取消」关闭搜索。 */
@Composable
internal fun SearchBar(text: String, onChange: (String) -> Unit, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcTextField(text, onChange, "搜索文件名", Modifier.weight(1f))
        Text(
            "取消",
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClose).padding(horizontal = 12.dp, vertical = 10.dp),
            color = KcTheme.colors.accent, style = KcTheme.type.secondary,
        )
    }
}

/** 正在上传的文件：进度条与百分比，右侧「取消」。 */
@Composable
internal fun UploadProgressRow(file: PickedFile, ratio: Float, onCancel: () -> Unit) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.panel).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(fileIcon(file.name, file.mime), colors.accent, size = 20.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(file.name, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An unknown size cannot give a ratio, so the bar slides instead.
            KcProgressBar(if (file.size > 0) ratio else null)
            Text(
                if (file.size > 0) "正在上传 ${(ratio * 100).toInt()}%" else "正在上传…",
                color = colors.muted, style = type.caption,
            )
        }
        Text(
            "取消",
            Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(8.dp),
            color = colors.danger, style = type.secondary,
        )
    }
}

/** 移动目标：当前所在位置标出且不可选，不可用的目标压暗。 */
@Composable
internal fun MoveTarget(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    current: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    Row(
        Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f).clickable(enabled = enabled && !current, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        KcIcon(icon, if (current) colors.accent else colors.text, size = 20.dp)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(title, color = colors.text, style = type.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = colors.muted, style = type.caption)
        }
        if (current) Text("当前位置", color = colors.accent, style = type.caption)
    }
}
