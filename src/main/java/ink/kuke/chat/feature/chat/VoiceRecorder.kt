package ink.kuke.chat.feature.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import kotlin.math.log10

/** Records voice clips into the cache dir and samples the mic level while recording, 0..100. */
class VoiceRecorder(private val context: Context) {
    data class Result(val file: File, val durationMs: Long, val waveform: List<Int>)

    /**
     * The sampler thread reads this to decide when to exit.
     */
    @Volatile
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    /**
     * Shared with the sampler thread. Every access locks on the list itself.
     */
    private val levels = mutableListOf<Int>()
    private var sampler: Thread? = null

    /** Elapsed time of the running take, 0 once stopped. */
    val elapsedMs: Long get() = if (recorder == null) 0L else SystemClock.elapsedRealtime() - startedAt

    /** Levels sampled since index [from], 0..100 each. */
    fun samples(from: Int): List<Int> =
        synchronized(levels) { if (from >= levels.size) emptyList() else levels.subList(from, levels.size).toList() }

    /** Start capturing into a cache clip. Returns false when recording can't start. */
    fun start(): Boolean = runCatching {
        val out = File.createTempFile("voice", ".m4a", context.cacheDir)
        // API 31 and later take a context. Older levels use the no-argument constructor.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(32_000)
            rec.setAudioSamplingRate(16_000)
            rec.setOutputFile(out.absolutePath)
            rec.prepare()
            rec.start()
        } catch (e: Throwable) {
            runCatching { rec.release() }
            out.delete()
            throw e
        }
        synchronized(levels) { levels.clear() }
        file = out
        startedAt = SystemClock.elapsedRealtime()
        // Set before the sampler starts, because its loop runs only while this is still rec.
        recorder = rec
        // Sample the mic level every 100ms until this take is stopped.
        sampler = Thread {
            while (recorder === rec) {
                // maxAmplitude is the peak since the previous read. A failed read counts as
                // silence.
                val sample = runCatching { rec.maxAmplitude }.getOrDefault(0)
                synchronized(levels) { levels.add(sample.amplitudeLevel()) }
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply { name = "voice-level" }
        sampler?.start()
        true
    }.getOrElse {
        recorder = null
        false
    }

    /** Finish the current take. Returns the clip, or null when not recording or the take failed. */
    fun stop(): Result? {
        val rec = recorder ?: return null
        // Cleared first, so the sampler loop exits and elapsedMs drops to 0.
        recorder = null
        val ms = SystemClock.elapsedRealtime() - startedAt
        sampler?.interrupt()
        // The wait is bounded. The sampler wakes at least every 100 ms or on interrupt.
        runCatching { sampler?.join(200) }
        sampler = null
        // stop() throws when no audio was captured, as with a very short take. That file is
        // deleted below.
        val ok = runCatching { rec.stop() }.isSuccess
        runCatching { rec.release() }
        val out = file ?: return null
        if (!ok) {
            out.delete()
            return null
        }
        // Bucket the sampled levels into at most 40 bars, each the loudest level in its bucket.
        val snapshot = synchronized(levels) { levels.toList() }
        // An empty snapshot gives 0 bars and an empty waveform. For example, 100 samples split
        // into 40 bars cover 0..2, 2..5, and so on.
        val bars = snapshot.size.coerceAtMost(40)
        val waveform = List(bars) { i ->
            val from = snapshot.size * i / bars
            val to = (snapshot.size * (i + 1) / bars).coerceAtLeast(from + 1)
            (from until to).maxOf { snapshot[it] }
        }
        return Result(out, ms, waveform)
    }

    /** Maps a 0..32767 amplitude to 0..100 on a 48 dB curve. */
    private fun Int.amplitudeLevel(): Int {
        if (this <= 0) return 0
        // 32767 gives 0 dB and 100. Half of that, about -6 dB, gives 87. Anything at or below -48
        // dB gives 0.
        val db = 20.0 * log10(this / 32767.0)
        return ((db + 48.0) / 48.0).coerceIn(0.0, 1.0).times(100).toInt()
    }
}
