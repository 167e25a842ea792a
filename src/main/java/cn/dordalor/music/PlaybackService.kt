/*
 * Creates one ExoPlayer wrapped in one MediaSession when the service is created, gives that
 * session to every controller that connects, and releases both on destroy.
 */
package cn.dordalor.music

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * 播放服务：AuroraPlayerPlugin 的 MediaController 连到这里的 MediaSession；
 * ExoPlayer 经 HeaderDataSourceFactory 取流，带上最近一次 load 的请求头。
 */
@UnstableApi
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(HeaderDataSourceFactory(this)))
            .build()
        session = MediaSession.Builder(this, player).build()
    }

    /**
     * This is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released before its session. Nulling session afterwards keeps onGetSession
        // from handing out a released one.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
