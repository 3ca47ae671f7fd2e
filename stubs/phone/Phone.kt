// Stand-in phone for Robolectric, the app's host here (a device is not rebuilt). Robolectric's media
// shadows answer only for what is registered with them, so a clip placed here is written as a file
// and its facts registered, as a phone's media framework would read them from the file: tracks for
// MediaExtractor (PhoneMediaExtractor), metadata and one frame a second for MediaMetadataRetriever,
// the length and video size for MediaPlayer. start() adds the MediaStore stand-in and H.264 / AAC
// codecs that pass buffers through, a decoder one encoded frame a buffer. Test-scope code: the start
// command and the tests use it; the app never calls it.
package phone

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

object Phone {
    const val FRAME_RATE = 10
    // One encoded video frame, one second of encoded audio, and one audio sample (125 ms).
    const val FRAME_BYTES = 64
    private const val AUDIO_BYTES = 512
    private const val AUDIO_SAMPLE_BYTES = 64
    // Largest raw frame an encoder takes: 720 x 1280 in YUV 4:2:0.
    private const val RAW_FRAME_BYTES = 720 * 1280 * 3 / 2

    private val videoSizes = HashMap<DataSource, Pair<Int, Int>>()
    private val clips = HashMap<DataSource, List<Track>>()

    fun start() {
        videoSizes.clear()
        clips.clear()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val passThrough = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        for (mime in arrayOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            // A decoder takes a frame of any clip the phone holds, re-encoded ones too.
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(RAW_FRAME_BYTES, RAW_FRAME_BYTES, passThrough))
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
            Track(video, ByteArray(lengthMs * FRAME_RATE / 1000 * FRAME_BYTES) { it.toByte() }, FRAME_BYTES),
            Track(audio, ByteArray(lengthMs * AUDIO_BYTES / 1000) { it.toByte() }, AUDIO_SAMPLE_BYTES))
        file.parentFile?.mkdirs()
        file.writeBytes(tracks.fold(ByteArray(0)) { all, track -> all + track.bytes })
        register(file.absolutePath, tracks, lengthMs, rotation)
    }

    /**
     * Registers what a phone reads from the media file at path.
     */
    fun register(path: String, tracks: List<Track>, lengthMs: Int, rotation: Int) {
        val source = DataSource.toDataSource(path)
        val video = tracks.first { it.isVideo }.format
        val width = video.getInteger(MediaFormat.KEY_WIDTH)
        val height = video.getInteger(MediaFormat.KEY_HEIGHT)
        tracks.forEach { it.format.setLong(MediaFormat.KEY_DURATION, lengthMs * 1000L) }
        addTracks(path, tracks)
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

    /** Registers only the tracks that MediaExtractor reads from the file at path. */
    fun addTracks(path: String, tracks: List<Track>) {
        clips[DataSource.toDataSource(path)] = tracks
    }

    fun tracks(path: String): List<Track>? = clips[DataSource.toDataSource(path)]

    fun videoSize(source: DataSource?): Pair<Int, Int>? = videoSizes[source]

    /**
     * A track as MediaExtractor reads it: its bytes cut into samples of sampleBytes. Video sample i
     * is one encoded frame at i / FRAME_RATE s, a sync sample at each whole second; audio sample i
     * starts at the time of the bytes before it, each a sync sample.
     */
    class Track(val format: MediaFormat, val bytes: ByteArray, private val sampleBytes: Int) {
        val isVideo = format.getString(MediaFormat.KEY_MIME)!!.startsWith("video/")
        val samples = (bytes.size + sampleBytes - 1) / sampleBytes

        fun sample(i: Int): ByteArray = bytes.copyOfRange(i * sampleBytes, minOf(bytes.size, (i + 1) * sampleBytes))

        fun time(i: Int): Long = if (isVideo) i * 1_000_000L / FRAME_RATE else i * sampleBytes * 1_000_000L / AUDIO_BYTES

        fun isSync(i: Int) = !isVideo || i % FRAME_RATE == 0

        /**
         * The sample a seek to timeUs lands on: the last sync sample at or before it (the first
         * when none is), the first one at or after it (the end when none is), or for
         * SEEK_TO_CLOSEST_SYNC the nearer of the two, the earlier on a tie.
         */
        fun seek(timeUs: Long, mode: Int): Int {
            val syncs = (0 until samples).filter(::isSync)
            val before = syncs.lastOrNull { time(it) <= timeUs } ?: syncs.firstOrNull() ?: samples
            val after = syncs.firstOrNull { time(it) >= timeUs } ?: samples
            return when (mode) {
                MediaExtractor.SEEK_TO_PREVIOUS_SYNC -> before
                MediaExtractor.SEEK_TO_NEXT_SYNC -> after
                else -> if (after == samples || timeUs - time(before) <= time(after) - timeUs) before else after
            }
        }
    }
}
