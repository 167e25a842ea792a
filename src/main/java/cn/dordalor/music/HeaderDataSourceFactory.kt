/*
 * Builds the data sources the player uses, sending a fixed browser user agent and the headers last
 * stored by load in PlaybackBus on every HTTP request.
 */
package cn.dordalor.music

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

/**
 * 为直链播放附带 UA，并把 PlaybackBus 里存下的请求头注入到每个 HTTP 请求。
 */
@UnstableApi
class HeaderDataSourceFactory(private val context: Context) : DataSource.Factory {

    /**
     * A new HTTP source is built on every call, so it picks up the headers current at that moment
     * rather than those present when the factory was created.
     */
    private val baseFactory = DataSource.Factory {
        val factory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(12_000)
            .setUserAgent(
                "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/134.0.0.0 Mobile Safari/537.36",
            )
        val ds = factory.createDataSource()
        PlaybackBus.headers.forEach { (k, v) -> ds.setRequestProperty(k, v) }
        ds
    }

    /**
     * DefaultDataSource handles local and content URIs itself and uses baseFactory only for
     * network URIs.
     */
    override fun createDataSource(): DataSource =
        DefaultDataSource.Factory(context, baseFactory).createDataSource()
}
