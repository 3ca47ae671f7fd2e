// Stand-in phone's MediaMuxer (see Phone.kt): keeps the samples written to each track and, on stop,
// writes them into the output file and registers it as a clip, so the phone reads back what the app
// wrote. The length comes from the track format, else from the video samples at its frame rate.
package phone

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

@Implements(MediaMuxer::class)
class PhoneMediaMuxer {
    private lateinit var path: String
    private var rotation = 0
    private var videoSamples = 0
    private val tracks = ArrayList<Pair<MediaFormat, ByteArrayOutputStream>>()

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
        FileOutputStream(path).close()
    }

    @Implementation
    protected fun addTrack(format: MediaFormat): Int {
        tracks.add(MediaFormat(format) to ByteArrayOutputStream())
        return tracks.size - 1
    }

    @Implementation
    protected fun setOrientationHint(degrees: Int) {
        rotation = degrees
    }

    @Implementation
    protected fun start() {
    }

    @Implementation
    protected fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        val bytes = ByteArray(bufferInfo.size)
        byteBuf.duplicate().apply { position(bufferInfo.offset) }.get(bytes)
        tracks[trackIndex].second.write(bytes)
        if (isVideo(tracks[trackIndex].first)) videoSamples++
    }

    @Implementation
    protected fun stop() {
        File(path).writeBytes(tracks.fold(ByteArray(0)) { all, track -> all + track.second.toByteArray() })
        val video = tracks.first { isVideo(it.first) }.first
        val lengthMs = if (video.containsKey(MediaFormat.KEY_DURATION)) {
            (video.getLong(MediaFormat.KEY_DURATION) / 1000).toInt()
        } else {
            val frameRate = if (video.containsKey(MediaFormat.KEY_FRAME_RATE)) video.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            videoSamples * 1000 / frameRate
        }
        Phone.register(path, tracks.map { it.first to it.second.toByteArray() }, lengthMs, rotation)
    }

    @Implementation
    protected fun release() {
    }

    private fun isVideo(format: MediaFormat) = format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
}
