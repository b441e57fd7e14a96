package ink.kuke.chat.feature.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.Endpoints

/**
 * One shared playback slot for the whole app: at most one voice message plays at a time,
 * and its playback state is exposed as observable state below.
 */
object VoicePlayer {
    /**
     * Listener callbacks post stop() through this handler rather than releasing the player from
     * inside its own callback.
     */
    private val main = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var player: ExoPlayer? = null

    /** Key of the clip owning the slot. */
    var playingId: Any? by mutableStateOf(null)
        private set

    /** Paused without releasing the player, so the position is resumable. */
    var paused: Boolean by mutableStateOf(false)
        private set

    var positionMs: Long by mutableLongStateOf(0L)
        private set
    var durationMs: Long by mutableLongStateOf(0L)
        private set

    fun isPlaying(key: Any): Boolean = playingId == key && !paused

    fun bind(context: Context) {
        appContext = context.applicationContext
    }

    /** Toggle the message's clip, keyed by its id. */
    fun toggle(message: Message) = toggle(message.id, message.content)

    /** Toggle by key: pause/resume the same key, otherwise switch to the new one. */
    fun toggle(key: Any, path: String) {
        // A null player means the last take ended or failed, so the same key starts over instead
        // of resuming.
        if (playingId == key && player != null) {
            if (paused) resume() else pause()
            return
        }
        start(key, path)
    }

    private fun start(key: Any, path: String, startAt: Float? = null) {
        // Releases any previous clip first. If the URL or context is missing below, the slot stays
        // empty and nothing plays.
        stop()
        val url = Endpoints.absolute(path) ?: return
        // bind() must have run, or start() silently does nothing.
        val context = appContext ?: return
        playingId = key
        paused = false
        positionMs = 0L
        pendingSeek = startAt
        val exo = ExoPlayer.Builder(context)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        player = exo
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Callbacks from a player that was already replaced or released are ignored.
                if (player !== exo) return
                when (state) {
                    Player.STATE_READY -> {
                        readPosition(exo)
                        // durationMs is set now: settle the seek that was waiting on it.
                        pendingSeek?.let { f ->
                            if (durationMs > 0) exo.seekTo((f * durationMs).toLong())
                        }
                        pendingSeek = null
                    }
                    Player.STATE_ENDED -> {
                        // Show the clip as finished, then release it on the main thread.
                        paused = false
                        // Pins progress at 1 so the clip reads as finished until stop() clears it.
                        positionMs = durationMs
                        main.post {
                            if (player === exo) stop()
                        }
                    }
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (player !== exo) return
                // Mirrors playWhenReady changes the player makes on its own, such as pausing when
                // headphones are unplugged.
                paused = !playWhenReady
                // Polling runs only while playing. A pause takes one final reading instead.
                if (playWhenReady) tick() else readPosition(exo)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (player !== exo) return
                // Release on the main thread once this callback has returned.
                main.post { if (player === exo) stop() }
                // The toast is skipped when the player was never bound.
                appContext?.let { Toast.makeText(it, "语音播放失败", Toast.LENGTH_SHORT).show() }
            }
        })
        exo.setMediaItem(MediaItem.fromUri(url))
        // Set before prepare() so playback begins as soon as the player is ready.
        exo.playWhenReady = true
        exo.prepare()
        tick()
    }

    /** Pause keeping the position. */
    fun pause() {
        val exo = player ?: return
        exo.playWhenReady = false
        paused = true
        readPosition(exo)
    }

    fun resume() {
        val exo = player ?: return
        paused = false
        exo.playWhenReady = true
        tick()
    }

    /** Seek the message's clip, start playing from there if it isn't active. */
    fun seek(message: Message, fraction: Float) = seek(message.id, message.content, fraction)

    /** Seek to a fraction of the clip, start playing from there if this key isn't active. */
    fun seek(key: Any, path: String, fraction: Float) {
        // Capped below 1, so a seek never lands exactly on the end. For example, 1.0 on a 10000 ms
        // clip seeks to 9990.
        val f = fraction.coerceIn(0f, 0.999f)
        val exo = player
        if (playingId == key && exo != null) {
            if (durationMs > 0) {
                exo.seekTo((durationMs * f).toLong())
                // Updated immediately so the UI doesn't wait a frame for the new position.
                positionMs = (durationMs * f).toLong()
            } else {
                // Duration not read yet: settle it once STATE_READY lands.
                pendingSeek = f
            }
            // Seeking a paused clip also resumes it.
            if (paused) resume()
        } else {
            start(key, path, f)
        }
    }

    /** A seek issued before the player reported a duration waits here for STATE_READY. */
    private var pendingSeek: Float? = null

    /** Release the player and clear the slot. */
    fun stop() {
        Choreographer.getInstance().removeFrameCallback(frame)
        pendingSeek = null
        val exo = player
        // Cleared before release() so any callback fired during release fails the player !== exo
        // guard.
        player = null
        // Release errors are swallowed. The state below is always reset.
        runCatching { exo?.release() }
        playingId = null
        paused = false
        positionMs = 0L
        durationMs = 0L
    }

    /** Pull position from the player into state, the last known duration is kept when the
     * player reports none. */
    private fun readPosition(exo: ExoPlayer) {
        val d = exo.duration
        if (d != C.TIME_UNSET && d > 0) durationMs = d
        // With the duration unknown, only negative positions are clipped.
        positionMs = exo.currentPosition.coerceIn(0L, durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
    }

    /** Vsync-paced poll while playing, stopped by pause/teardown. */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            val exo = player ?: return
            readPosition(exo)
            // Re-posts itself only while playing, so a pause ends the loop after one last read.
            if (!paused) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun tick() {
        val choreographer = Choreographer.getInstance()
        // Removing first keeps repeated tick() calls from queuing the callback twice in one frame.
        choreographer.removeFrameCallback(frame)
        choreographer.postFrameCallback(frame)
    }

    /** 0..1, degenerates to 0 until the duration is known. */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
