/*
 * Runs one process-wide update flow and exposes it as StateFlows for the current phase, dialog
 * visibility and the latest version info. A check can start at cold launch, after a realtime push,
 * on return to the foreground, or by hand; it moves phase through Checking to Available, UpToDate
 * or Error. Downloading then moves phase to Ready, and install is called at once. Dialog
 * visibility is kept apart from phase so a silent check can decide whether to prompt. A skipped
 * version is saved in SharedPreferences and only holds back silent prompts for updates that are
 * not forced.
 */
package ink.kuke.chat.feature.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random

/**
 * 全局更新编排单例。
 *
 * 触发时机：
 *  - 冷启动一次（[checkOnStartup]）
 *  - 切回前台且距上次检查超过 1 小时（[watch] 的 ProcessLifecycle 观察者）
 *  - 收到 realtime 的 release.published 推送（[watch]，30s 抖动）
 *  - 手动「检查更新」（走 [check]，结果必定有反馈）
 *
 * 静默触发若发现可用版本：
 *  - 未标「跳过」/ 非强制 → 自动拉起弹窗；
 *  - 强制更新 → 同上但不可关闭（[close] / [later] 拦截）；
 *  - 已跳过的同版本非强制 → 不弹窗，不打断。
 */
object UpdateCenter {

    sealed interface Phase {
        data object Idle : Phase
        data object Checking : Phase
        data class UpToDate(val version: String) : Phase
        data class Available(val info: AppUpdater.Info) : Phase
        data class Downloading(val info: AppUpdater.Info, val progress: Float) : Phase
        /** 已下载、待安装。 */
        data class Ready(
            val info: AppUpdater.Info,
            val file: File,
            /** 等用户去授「安装未知应用」→ 回前台后自动安装。 */
            val waitingPermission: Boolean = false,
        ) : Phase
        data class Error(val message: String, val info: AppUpdater.Info?) : Phase
    }

    /**
     * The guards in check and download read this value, so it also prevents overlapping checks and
     * downloads.
     */
    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    /** 弹窗显隐——独立于 phase，便于「检查完成后才决定要不要弹」。 */
    private val _dialogOpen = MutableStateFlow(false)
    val dialogOpen: StateFlow<Boolean> = _dialogOpen.asStateFlow()

    /** 最近一次拿到的版本信息（即便已跳过）。 */
    private val _latest = MutableStateFlow<AppUpdater.Info?>(null)
    val latest: StateFlow<AppUpdater.Info?> = _latest.asStateFlow()

    /** 当前 phase 关联的版本信息；其余阶段为 null。 */
    fun infoOf(p: Phase): AppUpdater.Info? = when (p) {
        is Phase.Available -> p.info
        is Phase.Downloading -> p.info
        is Phase.Ready -> p.info
        is Phase.Error -> p.info
        else -> null
    }

    /**
     * startupChecked also gates the foreground recheck, so no foreground check fires before the
     * startup check has run.
     */
    private var startupChecked = false
    private var watching = false
    @Volatile private var lastCheckedAt: Long = 0L
    private var pushCheck: Job? = null

    private const val PREFS = "kc_app_update"
    private const val KEY_SKIPPED = "skipped_version"
    /**
     * 60 × 60,000 ms = 3,600,000 ms, which is one hour.
     */
    private const val FOREGROUND_RECHECK_MS = 60 * 60_000L
    /** 推送抖动窗：最多 30s 内拉起。 */
    private const val PUSH_JITTER_MS = 30_000L

    /** 冷启动只查一次。 */
    fun checkOnStartup(graph: AppGraph) {
        if (startupChecked) return
        startupChecked = true
        check(graph, manual = false)
    }

    /** 注册长期订阅：realtime 推送 + 前台回归定时兜底。幂等。 */
    fun watch(graph: AppGraph) {
        if (watching) return
        watching = true
        graph.scope.launch {
            graph.realtime.events.collect { e ->
                if (e.type != "release.published") return@collect
                // A missing key or a non-primitive value gives null here, and null fails the
                // filter below.
                val platform = e.data["platform"]?.jsonPrimitive?.contentOrNull
                val channel = e.data["channel"]?.jsonPrimitive?.contentOrNull
                if (platform != "android" || channel != "stable") return@collect
                // Cancelling the pending job collapses a burst of pushes into one check, timed
                // from the most recent push.
                pushCheck?.cancel()
                pushCheck = graph.scope.launch(Dispatchers.Main) {
                    // The delay is drawn uniformly from 0 to 29,999 ms.
                    delay(Random.nextLong(PUSH_JITTER_MS))
                    check(graph, manual = false)
                }
            }
        }
        // If the last check ran at 10,000 ms and the app returns at 3,700,000 ms, the gap is
        // 3,690,000 ms, which is over an hour, so a silent check runs.
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_START && startupChecked &&
                SystemClock.elapsedRealtime() - lastCheckedAt > FOREGROUND_RECHECK_MS
            ) check(graph, manual = false)
        })
    }

    /** 检查更新。[manual]=true 走 loading→结果 反馈（弹窗），false 静默+按需弹窗。 */
    fun check(graph: AppGraph, manual: Boolean) {
        val cur = _phase.value
        // Work is already in flight, so nothing restarts; a manual call only reveals the dialog
        // with the current progress.
        if (cur is Phase.Checking || cur is Phase.Downloading) {
            if (manual) _dialogOpen.value = true
            return
        }
        // A downloaded file is waiting to be installed, so no new check is made.
        if (cur is Phase.Ready) {
            if (manual) _dialogOpen.value = true
            return
        }
        // Phase and timestamp are set before the coroutine launches, so a second call made right
        // away already sees Checking and returns.
        _phase.value = Phase.Checking
        lastCheckedAt = SystemClock.elapsedRealtime()
        if (manual) _dialogOpen.value = true
        graph.scope.launch {
            runCatching { AppUpdater.check(graph.api) }
                .onSuccess { info ->
                    _latest.value = info
                    if (info.hasUpdate) {
                        _phase.value = Phase.Available(info)
                        val skippedThis = skippedVersion(graph.appContext) == info.latestVersion
                        // Manual and forced results always open the dialog; a silent result for an
                        // update that is not forced opens it only when the version differs from
                        // the saved skipped one.
                        if (manual || info.forced || !skippedThis) {
                            _dialogOpen.value = true
                        }
                        // skippedThis && !manual && !forced → 不弹窗，不打断
                    } else {
                        _phase.value = Phase.UpToDate(info.currentVersion)
                        // UpToDate 留给观察者展示，不自动收起。
                    }
                }
                .onFailure {
                    // 手动：错误态反馈；静默：回到 Idle。
                    _phase.value = Phase.Error(userMessage(it), null)
                    // A silent failure sets Error and then Idle at once, so StateFlow collectors
                    // may only ever see Idle. Error here carries null info, so download has
                    // nothing to retry from this state.
                    if (!manual) _phase.value = Phase.Idle
                }
        }
    }

    /** 拉起（或重试）下载。 */
    fun download(graph: AppGraph) {
        // Idle, Checking and UpToDate carry no info, so download does nothing in those phases;
        // Error with info allows a retry.
        val info = infoOf(_phase.value) ?: return
        if (_phase.value is Phase.Downloading) return
        _phase.value = Phase.Downloading(info, 0f)
        graph.scope.launch {
            runCatching {
                // Each progress callback replaces the whole phase with a new Downloading value.
                AppUpdater.download(graph.appContext, graph.api.http, info) { p ->
                    _phase.value = Phase.Downloading(info, p)
                }
            }
                .onSuccess { file ->
                    _phase.value = Phase.Ready(info, file)
                    // Installation starts on its own using the application context, with no
                    // further user step.
                    install(graph.appContext)
                }
                .onFailure { _phase.value = Phase.Error(userMessage(it), info) }
        }
    }

    /** 拉起系统安装器。返回 NeedPermission 时进入 waitingPermission，回前台后由 [onResume] 续上。 */
    fun install(context: Context) {
        val ready = _phase.value as? Phase.Ready ?: return
        // Started clears the waiting flag, NeedPermission sets it for onResume, and Failed moves
        // to Error while keeping the info for a retry.
        when (val r = AppUpdater.install(context, ready.file)) {
            AppUpdater.InstallResult.Started ->
                _phase.value = ready.copy(waitingPermission = false)
            AppUpdater.InstallResult.NeedPermission ->
                _phase.value = ready.copy(waitingPermission = true)
            is AppUpdater.InstallResult.Failed ->
                _phase.value = Phase.Error(r.message, ready.info)
        }
    }

    /** App 回前台时调：若正等安装权限且现在已授，自动续上安装。 */
    fun onResume(context: Context) {
        val ready = _phase.value as? Phase.Ready ?: return
        // Installation resumes only when it was blocked on permission and the permission is now
        // granted.
        if (ready.waitingPermission && AppUpdater.canInstall(context)) {
            install(context)
        }
    }

    fun open() { _dialogOpen.value = true }

    /** 稍后：记住本版不再提醒（强制更新无效）。 */
    fun later(context: Context) {
        val info = infoOf(_phase.value)
        // For a forced update nothing is saved and the dialog stays open.
        if (info?.forced == true) return
        info?.let {
            // Only one skipped version is stored; a new skip overwrites the earlier one.
            prefs(context).edit().putString(KEY_SKIPPED, it.latestVersion).apply()
        }
        _dialogOpen.value = false
    }

    /** 关闭弹窗（错误态可关，强制更新不行）。 */
    fun close() {
        val info = infoOf(_phase.value)
        // A forced update's dialog can be closed only from the Error phase.
        if (info?.forced == true && _phase.value !is Phase.Error) return
        _dialogOpen.value = false
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun skippedVersion(context: Context): String? =
        prefs(context).getString(KEY_SKIPPED, null)
}
