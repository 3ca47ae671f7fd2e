// Stand-in phone's MediaMuxer (see Phone.kt): keeps the samples written to each track and, on stop,
// writes them into the output file and registers it as a clip, so the phone reads back what the app
// wrote. Each track is read back in samples of the size of its first written one, and the length is
// the span of the written samples' times.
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
    private val tracks = ArrayList<Pair<MediaFormat, ByteArrayOutputStream>>()
    private val sampleSizes = HashMap<Int, Int>()
    private var firstUs = Long.MAX_VALUE
    private var lastUs = Long.MIN_VALUE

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
        sampleSizes.putIfAbsent(trackIndex, bytes.size)
        firstUs = minOf(firstUs, bufferInfo.presentationTimeUs)
        lastUs = maxOf(lastUs, bufferInfo.presentationTimeUs)
    }

    @Implementation
    protected fun stop() {
        File(path).writeBytes(tracks.fold(ByteArray(0)) { all, track -> all + track.second.toByteArray() })
        val lengthMs = if (lastUs < firstUs) 0 else ((lastUs - firstUs) / 1000).toInt()
        Phone.register(path, tracks.mapIndexed { i, (format, bytes) ->
            Phone.Track(format, bytes.toByteArray(), sampleSizes[i] ?: Phone.FRAME_BYTES)
        }, lengthMs, rotation)
    }

    @Implementation
    protected fun release() {
    }
}
