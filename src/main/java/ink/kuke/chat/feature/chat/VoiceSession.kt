/*
 * Drives one hold-to-talk recording as Compose state. start() moves Idle to Holding and lock()
 * moves Holding to Locked. Each tick() pulls elapsed time and new samples from the recorder, trims
 * bars, eases level toward the newest bar and auto-finishes at maxMs. finish() returns to Idle
 * first, then either discards the file or hands it to the caller-set send lambda inside scope,
 * deleting it afterwards.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 一次按住说话的全过程状态：按住 → 上滑锁定 → 左滑取消 → 松开发送。
 */
class VoiceSession(
    private val context: Context,
    private val scope: CoroutineScope,
    /** 录到这里自动发送。 */
    val maxMs: Long = 60_000,
) {
    /** 负责实际录音。 */
    private val recorder = VoiceRecorder(context)

    /**
     * Idle means nothing is being recorded: tick and finish do nothing in it, and start only works
     * from it.
     */
    enum class Phase { Idle, Holding, Locked }

    /** 手指现在停在哪个区里。 */
    enum class Zone { None, Cancel, Lock }

    var phase by mutableStateOf(Phase.Idle)
        private set

    var zone by mutableStateOf(Zone.None)

    /** 已录多少秒。 */
    var seconds by mutableIntStateOf(0)
        private set

    /** 采样柱高 0..100，最多保留 25 根，超出时从最前面丢弃。 */
    val bars = mutableStateListOf<Int>()

    /** 最近一次收到新采样时的帧时间。 */
    var sampleAt by mutableLongStateOf(0)
        private set

    /** 当前帧时间，和 [sampleAt] 是同一个时钟。 */
    var frameAt by mutableLongStateOf(0)
        private set

    /** 平滑后的输入电平 0..1。 */
    var level by mutableFloatStateOf(0f)
        private set

    /** 手指相对按住点的横向位移 px。 */
    var dragX by mutableFloatStateOf(0f)

    /** 触发取消的位移阈值 px；未测量时为 NaN。 */
    var cancelEdge = Float.NaN

    /** 触发锁定的位移阈值 px；未测量时为 NaN。 */
    var lockEdge = Float.NaN

    /** 已消费录音缓冲区多少下标，[tick] 拿它和 [VoiceRecorder.samples] 配对增量采样。 */
    private var consumed = 0

    /** 实际发送动作，由外部设置；默认不发送并返回 false。 */
    var send: suspend (File, Long, List<Int>) -> Boolean = { _, _, _ -> false }

    /** 发送成功后的回调。 */
    var onSent: () -> Unit = {}

    /** 开录。已经在录或录制启动失败时返回 false。 */
    fun start(): Boolean {
        if (phase != Phase.Idle) return false
        if (!recorder.start()) return false
        // Per-recording state is reset only after the recorder has started, so a failed start
        // leaves earlier values as they were.
        bars.clear(); consumed = 0; seconds = 0; level = 0f; dragX = 0f
        zone = Zone.None; phase = Phase.Holding
        return true
    }

    /** 从按住切换到锁定录制。 */
    fun lock() {
        if (phase != Phase.Holding) return
        phase = Phase.Locked; zone = Zone.None; dragX = 0f
    }

    /** 每帧推一次——同步时长、新采样和电平，到达 [maxMs] 时自动发送。 */
    fun tick(frameMs: Long) {
        if (phase == Phase.Idle) return
        frameAt = frameMs
        val elapsed = recorder.elapsedMs
        // Whole seconds are truncated, so 2999 ms gives 2; the comparison skips writing an
        // unchanged value.
        val s = (elapsed / 1000).toInt()
        if (s != seconds) seconds = s
        // consumed is how many samples have been read already; advancing it by fresh.size makes
        // the next call return only newer ones.
        val fresh = recorder.samples(consumed)
        if (fresh.isNotEmpty()) {
            consumed += fresh.size
            bars.addAll(fresh)
            // Keeps the newest 25: with 20 bars and 8 fresh ones, removeRange(0, 3) drops the
            // oldest 3.
            if (bars.size > 25) bars.removeRange(0, bars.size - 25)
            sampleAt = frameMs
        }
        // 向最新一根柱高平滑逼近。
        val last = bars.lastOrNull() ?: 0
        val target = last / 100f
        // Each tick closes 20% of the gap, so from 0 toward a target of 0.5 the level goes 0.1,
        // then 0.18.
        level += (target - level) * 0.2f
        // finish sets phase to Idle, so later ticks return early and the automatic send happens
        // once.
        if (elapsed >= maxMs) finish(send = true)
    }

    /**
     * 结束并收场。[send]=true 时把音频交出去；否则丢弃。
     * 不足 1 秒的录音直接丢弃并提示。发送在 [scope] 里进行，结束后删除录音文件。
     */
    fun finish(send: Boolean) {
        if (phase == Phase.Idle) return
        // Phase is set to Idle before the recorder stops, so a repeated finish or tick returns
        // early.
        phase = Phase.Idle; zone = Zone.None; dragX = 0f
        val result = recorder.stop()
        if (!send) {
            result?.file?.delete()
            return
        }
        // A recording shorter than one second, for example 800 ms, is deleted and a toast is shown
        // instead of sending it.
        if (result == null || result.durationMs < 1_000) {
            result?.file?.delete()
            toast(context, "说话时间太短")
            return
        }
        scope.launch {
            try {
                // The qualified name calls the property lambda, not the Boolean parameter that
                // shadows it; onSent runs only on true, and finally deletes the file even if send
                // throws.
                if (this@VoiceSession.send(result.file, result.durationMs, result.waveform)) onSent()
            } finally {
                result.file.delete()
            }
        }
    }
}
