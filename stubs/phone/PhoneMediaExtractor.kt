// Stand-in phone's MediaExtractor (see Phone.kt): reads the tracks registered for a clip, sample by
// sample as Phone.Track cuts them, with their times and sync flags. With several tracks selected the
// samples come in time order; a seek moves each selected track to the sync sample its mode names.
package phone

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class PhoneMediaExtractor {
    private var tracks = emptyList<Phone.Track>()
    private val selected = HashSet<Int>()
    private var next = IntArray(0)

    @Implementation
    protected fun setDataSource(path: String) {
        tracks = Phone.tracks(path) ?: throw IOException("Failed to instantiate extractor.")
        next = IntArray(tracks.size)
    }

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = MediaFormat(tracks[index].format)

    @Implementation
    protected fun selectTrack(index: Int) {
        selected.add(index)
    }

    /** The selected track whose next sample comes first, -1 when all are read. */
    @Implementation
    protected fun getSampleTrackIndex(): Int =
        selected.filter { next[it] < tracks[it].samples }.minByOrNull { tracks[it].time(next[it]) } ?: -1

    @Implementation
    protected fun getSampleTime(): Long = getSampleTrackIndex().let { if (it < 0) -1 else tracks[it].time(next[it]) }

    @Implementation
    protected fun getSampleFlags(): Int = getSampleTrackIndex().let {
        if (it >= 0 && tracks[it].isSync(next[it])) MediaExtractor.SAMPLE_FLAG_SYNC else 0
    }

    /** Writes the sample at offset and leaves the buffer's position there and its limit after it. */
    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val track = getSampleTrackIndex()
        if (track < 0) return -1
        val sample = tracks[track].sample(next[track])
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample)
        buffer.flip()
        buffer.position(offset)
        return sample.size
    }

    @Implementation
    protected fun advance(): Boolean {
        val track = getSampleTrackIndex()
        if (track >= 0) next[track]++
        return getSampleTrackIndex() >= 0
    }

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        selected.forEach { next[it] = tracks[it].seek(timeUs, mode) }
    }
}
