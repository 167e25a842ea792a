/*
 * Shared playback request headers; @Volatile publishes each new map across threads.
 */
package cn.dordalor.music

/** 播放请求所用的 headers，供各处共享。 */
object PlaybackBus {
    @Volatile var headers: Map<String, String> = emptyMap()
}
