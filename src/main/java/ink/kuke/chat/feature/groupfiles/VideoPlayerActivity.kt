/*
 * Plays one group file's video in a Compose screen around a single ExoPlayer built in onCreate.
 * load chooses the URI: a finished local download when one exists, otherwise a source resolved
 * through FileDownloads. It also sets backendMode, which the ResolvingDataSource reads each time a
 * data spec is opened to decide whether to add backend headers. Player errors go to handleError,
 * which re-runs load from the current position on 401/403 up to MAX_RELINKS times and otherwise
 * sets error. loading, error and controlsVisible are Compose state read by PlayerScreen, and the
 * player is released and nulled in onDestroy.
 */
package ink.kuke.chat.feature.groupfiles

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import ink.kuke.chat.KukeApp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KukeTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 内置视频播放。已下载的文件播本地缓存 uri，否则走解析出的源地址；后端模式下数据源给每个请求附上
 * 后端源的请求头，401/403 时重新解析并重试。
 */
class VideoPlayerActivity : ComponentActivity() {

    private lateinit var graph: AppGraph
    private var conversationId: Long = 0
    private var fileId: Long = 0
    private var fileName: String = ""
    private var fileSize: Long = 0
    /**
     * Counts automatic re-resolutions after 401/403 since the last manual retry; handleError stops
     * re-resolving once it reaches MAX_RELINKS.
     */
    private var relinks: Int = 0
    /**
     * Written by load and read by the resolver lambda on every opened data spec, so a reload can
     * switch header handling without rebuilding the player.
     */
    private var backendMode: Boolean = false
    private var player: ExoPlayer? = null

    /**
     * Starts true so the loading text shows before the first load finishes; it is cleared only by
     * STATE_READY or by an error.
     */
    private var loading by mutableStateOf(true)
    private var error by mutableStateOf<String?>(null)
    /** PlayerView 控制层的可见性；顶部控件条（返回/保存）随之显隐。 */
    private var controlsVisible by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        graph = (application as KukeApp).graph
        // Missing extras fall back to 0, and a missing name falls back to "视频".
        conversationId = intent.getLongExtra(EXTRA_CONVERSATION, 0)
        fileId = intent.getLongExtra(EXTRA_FILE, 0)
        fileName = intent.getStringExtra(EXTRA_NAME) ?: "视频"
        fileSize = intent.getLongExtra(EXTRA_SIZE, 0)

        // Cross-protocol redirects are allowed so an http-to-https (or reverse) redirect from the
        // resolved source URL is still followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent("KukeChat-Android")
        // The lambda runs for each DataSpec, so in backend mode every request, including range
        // requests after seeking, carries the headers returned by FileDownloads.backendSource at
        // that moment; otherwise the spec passes through unchanged.
        val dataSourceFactory = ResolvingDataSource.Factory(httpFactory) { spec ->
            if (backendMode) {
                spec.withAdditionalHeaders(FileDownloads.backendSource(graph, conversationId, fileId).headers)
            } else spec
        }
        // DefaultDataSource serves local schemes such as file or content URIs from a cached
        // download itself and hands http(s) to dataSourceFactory.
        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, dataSourceFactory)))
            .build()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only READY clears the overlay text; later rebuffering is shown by PlayerView's
                // own buffering indicator instead.
                if (state == Player.STATE_READY) loading = false
            }

            override fun onPlayerError(e: PlaybackException) = handleError(e)
        })
        player = exo

        setContent {
            KukeTheme(darkTheme = true) {
                // With enabled = false this handler never intercepts, so system back keeps the
                // default behaviour of finishing the activity.
                BackHandler(enabled = false) { finish() }
                PlayerScreen(exo)
            }
        }
        load(resume = 0)
    }

    /**
     * resume is a start position in milliseconds passed to setMediaItem, e.g. 45000 restarts the
     * newly resolved URI at 0:45. error is cleared and loading is set before the coroutine runs,
     * so the error panel disappears at once.
     */
    private fun load(resume: Long) {
        loading = true
        error = null
        lifecycleScope.launch {
            try {
                val uri: String
                val cached = FileDownloads.current(this@VideoPlayerActivity, fileId)
                // A completed download wins over the network, and backendMode is reset so no
                // backend headers are attached to local reads.
                if (cached is FileDownload.Done) {
                    backendMode = false
                    uri = cached.uri.toString()
                } else {
                    val source = FileDownloads.resolveSource(graph, conversationId, fileId)
                    // A source with no headers is treated as a plain URL that needs no header
                    // injection.
                    backendMode = source.headers.isNotEmpty()
                    uri = source.url
                }
                // The player is null after onDestroy, so a late-finishing resolution does nothing.
                val p = player ?: return@launch
                p.setMediaItem(MediaItem.fromUri(uri), resume)
                p.prepare()
                p.playWhenReady = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Resolution failures land here and are turned into text by userMessage.
                loading = false
                error = userMessage(e)
            }
        }
    }

    /** 403/401 重新解析后重试，其它错误给人话文案。 */
    private fun handleError(e: PlaybackException) {
        // Only an InvalidResponseCodeException that is the direct cause gives an HTTP code; any
        // other failure leaves code null.
        val http = e.cause as? HttpDataSource.InvalidResponseCodeException
        val code = http?.responseCode
        // For example, a 403 with relinks = 2 raises it to 3 and reloads; a further 403 then fails
        // this check and shows "播放失败（HTTP 403）".
        if ((code == 403 || code == 401) && relinks < MAX_RELINKS) {
            relinks++
            load(resume = player?.currentPosition ?: 0)
            return
        }
        loading = false
        error = when {
            code == 410 || code == 404 -> "文件已过期或被删除"
            code != null -> "播放失败（HTTP $code）"
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "网络不太好，稍后再试"
            // In Media3's numbering, 3xxx codes are parsing errors and 4xxx codes are decoding
            // errors, both meaning the format cannot be played.
            e.errorCode in 3000..4999 -> "这个视频格式播放不了，可以保存到下载后用别的应用打开"
            else -> "播放失败（${e.errorCodeName}）"
        }
    }

    /** 全屏时按视频宽高比锁定方向（竖屏视频锁竖向，其它锁横向）并隐藏系统栏；退出全屏时恢复。 */
    private fun applyFullscreen(on: Boolean) {
        // With no player, size is null and fullscreen locks to landscape; a square video also
        // counts as not portrait.
        val size = player?.videoSize
        val portrait = size != null && size.height > size.width
        requestedOrientation = when {
            // Leaving fullscreen always drops the orientation lock, whatever the video's shape.
            !on -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            portrait -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (on) {
            // Swiping shows the bars only briefly, so fullscreen is kept until the button is
            // pressed again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    @Composable
    internal fun PlayerScreen(player: ExoPlayer) {
        val type = KcTheme.type
        // The top bar stays fully visible while an error is shown, so back and save remain usable
        // even after the controller has hidden.
        val barAlpha by animateFloatAsState(
            targetValue = if (controlsVisible || error != null) 1f else 0f,
            animationSpec = tween(200),
            label = "bar",
        )
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory runs once, so the PlayerView stays bound to the ExoPlayer passed in from
            // onCreate.
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        setPlayer(player)
                        setKeepScreenOn(true)
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        setShowShuffleButton(false)
                        setShowSubtitleButton(false)
                        setShowVrButton(false)
                        // The controller hides after 3 s; the listener mirrors its visibility into
                        // controlsVisible, which drives barAlpha.
                        controllerShowTimeoutMs = 3000
                        setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                            controlsVisible = visibility == View.VISIBLE
                        })
                        // enter is true when the user asks for fullscreen and false when leaving
                        // it.
                        setFullscreenButtonClickListener { enter -> applyFullscreen(enter) }
                    }
                },
                modifier = Modifier.fillMaxSize().systemBarsPadding().displayCutoutPadding(),
            )
            // 返回/标题/保存叠在播放画面之上，随控制层一起淡入淡出，显示时才可点。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(barAlpha)
                    .background(Color.Black.copy(alpha = 0.35f))
                    .systemBarsPadding()
                    .displayCutoutPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Taps are accepted only above half opacity, so a bar that is faded out or fading
                // does not catch touches meant for the player.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))
                        .clickable(enabled = barAlpha > 0.5f) { finish() },
                    contentAlignment = Alignment.Center,
                ) {
                    KcIcon(KcIcons.chevronLeft, tint = Color.White, size = 22.dp)
                }
                Text(
                    fileName,
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                    style = type.rowTitle,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                SavePill(enabled = barAlpha > 0.5f)
            }
            // Hidden while an error is shown so the two messages never overlap.
            if (loading && error == null) {
                Text(
                    "正在加载…",
                    modifier = Modifier.align(Alignment.Center),
                    style = type.secondary,
                    color = Color.White.copy(alpha = 0.7f),
                )
            }
            error?.let { msg ->
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 32.dp).widthIn(max = 320.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(msg, style = type.body, color = Color.White, textAlign = TextAlign.Center)
                    Text(
                        "重试",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White)
                            .clickable {
                                // A manual retry resets the counter, allowing up to MAX_RELINKS
                                // more automatic re-resolutions.
                                relinks = 0
                                load(this@VideoPlayerActivity.player?.currentPosition ?: 0)
                            }
                            .padding(horizontal = 28.dp, vertical = 10.dp),
                        style = type.rowTitle,
                        color = Color.Black,
                    )
                }
            }
        }
    }

    @Composable
    private fun SavePill(enabled: Boolean) {
        val state = FileDownloads.states[fileId]
        val label = when (state) {
            is FileDownload.Running -> {
                // ratio can be null, and then no percentage is shown; a ratio of 0.427 shows as
                // "下载中 42%" because toInt truncates.
                val ratio = state.ratio(fileSize)
                if (ratio != null) "下载中 ${(ratio * 100).toInt()}%" else "下载中"
            }
            is FileDownload.Done -> "已保存"
            else -> "保存到下载"
        }
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(50))
                .clickable(enabled = enabled) {
                    // Starts a download of this file through FileDownloads; the label above
                    // changes as FileDownloads.states for fileId moves to Running and then Done.
                    FileDownloads.download(graph, this, conversationId, fileId, fileName, fileSize, false)
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KcIcon(KcIcons.download, tint = Color.White, size = 16.dp)
            Text(label, modifier = Modifier.padding(start = 6.dp), style = KcTheme.type.secondary, color = Color.White)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pausing in onStop keeps the player and its position, so playback can continue when the
        // user returns.
        player?.pause()
    }

    override fun onDestroy() {
        // Released before super.onDestroy and nulled so that load, handleError and the retry
        // button skip it afterwards.
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CONVERSATION = "conversation_id"
        private const val EXTRA_FILE = "file_id"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_SIZE = "size"
        /**
         * Limit on automatic re-resolutions per manual retry; the initial load does not count.
         */
        private const val MAX_RELINKS = 3

        fun open(context: Context, conversationId: Long, fileId: Long, name: String, size: Long) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_CONVERSATION, conversationId)
                .putExtra(EXTRA_FILE, fileId)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_SIZE, size)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
