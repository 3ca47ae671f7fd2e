/*
 * Cuts the range from start to end milliseconds out of the video at params[0] into pathout. It
 * copies compressed samples from MediaExtractor to MediaMuxer without decoding them. On Android
 * 7.1 and later, muxing copies video and then audio through two extractors on the same file. On
 * older versions, getTimeUS first gathers the video sample times in the range, and
 * trimVideoWithUntidy then copies audio and video while stamping video samples with those times in
 * ascending order. Progress is video frames written against the value from
 * Utils.getFrameRateVideo, times 100, and onPostExecute sends pathout to onDone, or to onError
 * when the result is null.
 */
package com.movie.effect.videoeditor.tasks

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.AsyncTask
import android.os.Build

import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.utils.exportvideo.MediaCodecHelper

import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.TreeSet

class TrimVideoTask(
        private val pathout: String,
        private val start: Int,
        private val end: Int,
        private val rotate: Int,
        private val listener: ExportVideoListener) : AsyncTask<String, Int, String?>()
{

    /**
     * The divisor for the percentage published while video samples are written; it is set at the
     * start of doInBackground.
     */
    private var totalFrame = 0

    override fun doInBackground(vararg params: String): String?
    {
        totalFrame = Utils.getFrameRateVideo(params[0])
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return muxing(params[0], pathout, start, end, rotate)
        } else {
            // Both passes seek to the same sync point and stop at the same end time, so getTimeUS
            // reads the video samples that trimVideoWithUntidy then copies.
            val times = getTimeUS(params[0], start, end)
            return trimVideoWithUntidy(params[0], pathout, times, start, end, rotate)
        }
    }


    override fun onProgressUpdate(vararg values: Int?)
    {
        val progress = values[0]
        if (progress != null) {
            listener.onProgress(progress)
        }
    }

    override fun onPostExecute(result: String?)
    {
        if (result != null) {
            listener.onDone(result)
        } else {
            listener.onError(pathout)
        }
        cancel(true)
    }

    /**
     * Reads the selected video track from the sync sample closest to startMs up to endMs and
     * returns the times of its samples. The TreeSet keeps them ascending and drops repeats, and an
     * endMs of 0 or less reads to the end of the file.
     */
    private fun getTimeUS(path: String, startMs: Int, endMs: Int): TreeSet<Long>
    {
        val trackTime = TreeSet<Long>()
        var maxInputSize = -1
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        val videoIndex = MediaCodecHelper.getAndSelectVideoTrackIndex(extractor)
        val format = extractor.getTrackFormat(videoIndex)
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            maxInputSize = if (newSize > -1) newSize else maxInputSize
        }
        // When there is no usable KEY_MAX_INPUT_SIZE, the buffer falls back to 8 KiB.
        maxInputSize = if (maxInputSize < 0) 8 * 1024 else maxInputSize
        // Milliseconds are turned into microseconds, so 2000 ms becomes 2,000,000 us.
        extractor.seekTo(startMs * 1000.toLong(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val inputBuffer = ByteBuffer.allocate(maxInputSize)
        val bufferInfo = MediaCodec.BufferInfo()
        while (true)
        {
            bufferInfo.offset = 0
            // readSampleData returns a negative size at the end of the data, which ends the loop.
            bufferInfo.size = extractor.readSampleData(inputBuffer, bufferInfo.offset)
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0
                break
            }
            val presentationTimeUs = extractor.sampleTime
            if (endMs > 0 && presentationTimeUs > endMs * 1000.toLong()) {
                break
            }
            bufferInfo.flags = extractor.sampleFlags
            val trackIndex = extractor.sampleTrackIndex
            if (trackIndex == videoIndex) {
                trackTime.add(presentationTimeUs)
            }
            extractor.advance()
        }
        extractor.release()
        return trackTime
    }

    /**
     * Copies every audio and video track into an MPEG-4 file. Video samples keep their read order
     * but take their timestamps from timeUS, smallest first, so the written video times ascend
     * while audio keeps its own times.
     */
    @SuppressLint("UseSparseArrays")
    private fun trimVideoWithUntidy(pathin: String,
                                    pathout: String,
                                    timeUS: TreeSet<Long>,
                                    startMs: Int,
                                    endMs: Int,
                                    rotate: Int): String
    {

        var videoNum = -1
        var maxInputSize = -1
        val extractor = MediaExtractor()
        extractor.setDataSource(pathin)
        val trackCount = extractor.trackCount
        val muxer = MediaMuxer(pathout, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val indexMap = HashMap<Int, Int>(trackCount)
        for (i in 0 until trackCount)
        {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            var selectCurrentTrack = false

            if (mime.startsWith("audio/")) {
                // Audio and video tracks get the range length as their duration, so 2000 to 5000
                // ms gives 3,000,000 us; tracks of other kinds are never selected and never reach
                // the muxer.
                format.setLong(MediaFormat.KEY_DURATION, (endMs - startMs) * 1000.toLong())
                selectCurrentTrack = true
            }

            if (mime.startsWith("video/")) {
                format.setLong(MediaFormat.KEY_DURATION, (endMs - startMs) * 1000.toLong())
                selectCurrentTrack = true
            }
            if (selectCurrentTrack) {
                extractor.selectTrack(i)
                val dstIndex = muxer.addTrack(format)
                if (mime.startsWith("video/")) {
                    // The extractor's index, which sampleTrackIndex reports below.
                    videoNum = i
                }
                indexMap[i] = dstIndex
                // The shared buffer is sized for the largest sample limit among the selected
                // tracks.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    val newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    maxInputSize = if (newSize > maxInputSize) newSize else maxInputSize
                }
            }
        }
        maxInputSize = if (maxInputSize < 0) 8 * 1024 else maxInputSize
        // A rotation of 0 leaves the muxer's orientation hint unset.
        if (rotate != 0) {
            muxer.setOrientationHint(rotate)
        }
        extractor.seekTo(startMs * 1000.toLong(), MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val inputBuffer = ByteBuffer.allocate(maxInputSize)
        val bufferInfo = MediaCodec.BufferInfo()
        // Tracks and the orientation hint must be set before start; after it, only samples are
        // written.
        muxer.start()
        var frame = 0
        while (true)
        {
            bufferInfo.offset = 0
            bufferInfo.size = extractor.readSampleData(inputBuffer, bufferInfo.offset)
            if (bufferInfo.size < 0) {
                bufferInfo.size = 0
                break
            } else {
                val presentationTimeUs = extractor.sampleTime
                if (endMs > 0 && presentationTimeUs > endMs * 1000.toLong()) {
                    break
                }
                bufferInfo.flags = extractor.sampleFlags
                val trackIndex = extractor.sampleTrackIndex
                if (trackIndex == videoNum) {
                    // Each video sample takes the next time from timeUS; when the set is empty,
                    // pollFirst returns null and the !! throws.
                    bufferInfo.presentationTimeUs = timeUS.pollFirst()!!
                    frame++
                    this.publishProgress(((frame.toFloat() / totalFrame.toFloat()) * 100).toInt())
                } else {
                    bufferInfo.presentationTimeUs = presentationTimeUs
                }
                // Only selected tracks yield samples, and each of them was put in indexMap, so the
                // lookup finds an entry.
                val muxerTrack = indexMap[trackIndex]!!
                muxer.writeSampleData(muxerTrack, inputBuffer, bufferInfo)
                extractor.advance()
            }
        }

        // stop finishes the MPEG-4 file; pathout is returned whenever nothing was thrown.
        muxer.stop()
        muxer.release()
        extractor.release()
        return pathout
    }

    /**
     * Copies video and audio in two passes, each with its own extractor on the same file, so each
     * pass seeks and reads its own track on its own. All video samples in the range are written
     * before any audio sample.
     */
    private fun muxing(
            path: String,
            pathout: String,
            startMs: Int,
            endMs: Int,
            rotate: Int): String?
    {

        try
        {
            var frame = 0
            val videoExtractor = MediaExtractor()
            videoExtractor.setDataSource(path)

            val audioExtractor = MediaExtractor()
            audioExtractor.setDataSource(path)

            val muxer = MediaMuxer(pathout, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            val videoTrack = MediaCodecHelper.getAndSelectVideoTrackIndex(videoExtractor)
            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            val videoIndex = muxer.addTrack(videoFormat)


            val audioTrack = MediaCodecHelper.getAndSelectAudioTrackIndex(audioExtractor)
            val audioFormat = audioExtractor.getTrackFormat(audioTrack)
            val audioIndex = muxer.addTrack(audioFormat)

            // Each track gets a fixed 1 MiB sample buffer.
            val inputBufferVideo = ByteBuffer.allocate(1 * 1024 * 1024)
            val inputBufferAudio = ByteBuffer.allocate(1 * 1024 * 1024)
            val videoBufferInfo = MediaCodec.BufferInfo()
            val audioBufferInfo = MediaCodec.BufferInfo()
            if (rotate != 0) {
                // rotate is reduced modulo 360, so 450 becomes 90.
                muxer.setOrientationHint(rotate % 360)
            }
            val timeStart = startMs * 1000.toLong()
            // Both extractors start at the sync sample closest to timeStart, so the copy can begin
            // slightly before or after startMs.
            videoExtractor.seekTo(timeStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            audioExtractor.seekTo(timeStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            muxer.start()
            var doneV = false
            var doneA = false
            while (!doneV)
            {
                videoBufferInfo.offset = 100
                videoBufferInfo.size = videoExtractor.readSampleData(inputBufferVideo, videoBufferInfo.offset)
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    videoBufferInfo.size = 0
                    doneV = true
                    break
                } else {
                    val presentationTimeUs = videoExtractor.sampleTime
                    // The first video sample later than endMs ends this pass.
                    if (presentationTimeUs > endMs * 1000.toLong()) {
                        break
                    }
                    videoBufferInfo.presentationTimeUs = presentationTimeUs
                    videoBufferInfo.flags = videoExtractor.sampleFlags
                    muxer.writeSampleData(videoIndex, inputBufferVideo, videoBufferInfo)
                    videoExtractor.advance()
                    // Progress counts video frames only, so the audio pass adds none.
                    frame++
                    this.publishProgress(((frame.toFloat() / totalFrame.toFloat()) * 100).toInt())
                }
            }

            while (!doneA)
            {
                audioBufferInfo.offset = 100
                audioBufferInfo.size = audioExtractor.readSampleData(inputBufferAudio, audioBufferInfo.offset)
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    audioBufferInfo.size = 0
                    doneA = true
                    break
                } else {
                    val presentationTimeUs = audioExtractor.sampleTime
                    if (presentationTimeUs > endMs * 1000.toLong()) {
                        break
                    }
                    audioBufferInfo.presentationTimeUs = presentationTimeUs
                    audioBufferInfo.flags = audioExtractor.sampleFlags
                    muxer.writeSampleData(audioIndex, inputBufferAudio, audioBufferInfo)
                    audioExtractor.advance()
                }
            }
            // Both extractors are released before muxer.stop finishes the file.
            videoExtractor.release()
            audioExtractor.release()
            muxer.stop()
            muxer.release()

            return pathout
        } catch (e: IOException)
        {
            e.printStackTrace()
        } catch (e: Exception)
        {

            e.printStackTrace()
        }
        // After an exception null is returned, so the listener gets onError rather than onDone.
        return null
    }
}
