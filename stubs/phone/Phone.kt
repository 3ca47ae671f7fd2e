// Stand-in phone for Robolectric, the app's host here (a device is not rebuilt). Robolectric's media
// shadows answer only for what is registered with them, so a clip placed here is written as a file
// and its facts registered, as a phone's media framework would read them from the file: tracks for
// MediaExtractor, metadata and one frame a second for MediaMetadataRetriever, the length and video
// size for MediaPlayer. start() adds the MediaStore stand-in and H.264 / AAC codecs that pass buffers
// through, a decoder one encoded frame a buffer. Test-scope code: the start command and the tests
// use it; the app never calls it.
package phone

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

object Phone {
    const val FRAME_RATE = 10
    // One encoded video frame, and one second of encoded audio.
    const val FRAME_BYTES = 64
    private const val AUDIO_BYTES = 512
    // Largest raw frame an encoder takes: 720 x 1280 in YUV 4:2:0.
    private const val RAW_FRAME_BYTES = 720 * 1280 * 3 / 2

    private val videoSizes = HashMap<DataSource, Pair<Int, Int>>()

    fun start() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val passThrough = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        for (mime in arrayOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, passThrough))
            ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(RAW_FRAME_BYTES, RAW_FRAME_BYTES, passThrough))
        }
    }

    /**
     * Writes a clip of lengthMs with an H.264 track of width x height (turned by rotation) and an
     * AAC track, and registers it.
     */
    fun addClip(file: File, lengthMs: Int, width: Int, height: Int, rotation: Int = 0) {
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        video.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        val tracks = listOf(
            video to ByteArray(lengthMs * FRAME_RATE / 1000 * FRAME_BYTES) { it.toByte() },
            audio to ByteArray(lengthMs * AUDIO_BYTES / 1000) { it.toByte() })
        file.parentFile?.mkdirs()
        file.writeBytes(tracks.fold(ByteArray(0)) { all, track -> all + track.second })
        register(file.absolutePath, tracks, lengthMs, rotation)
    }

    /**
     * Registers what a phone reads from the media file at path.
     */
    fun register(path: String, tracks: List<Pair<MediaFormat, ByteArray>>, lengthMs: Int, rotation: Int) {
        val source = DataSource.toDataSource(path)
        val video = tracks.first { it.first.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }.first
        val width = video.getInteger(MediaFormat.KEY_WIDTH)
        val height = video.getInteger(MediaFormat.KEY_HEIGHT)
        for ((format, bytes) in tracks) {
            format.setLong(MediaFormat.KEY_DURATION, lengthMs * 1000L)
            ShadowMediaExtractor.addTrack(source, format, bytes)
        }
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(lengthMs, 0))
        videoSizes[source] = width to height
        mapOf(MediaMetadataRetriever.METADATA_KEY_DURATION to lengthMs,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to width,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to height,
            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to rotation
        ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value.toString()) }
        for (second in 0..lengthMs / 1000) {
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.HSVToColor(floatArrayOf(second * 40f % 360, 0.6f, 0.8f)))
            ShadowMediaMetadataRetriever.addFrame(source, second * 1_000_000L, frame)
        }
    }

    fun videoSize(source: DataSource?): Pair<Int, Int>? = videoSizes[source]
}
