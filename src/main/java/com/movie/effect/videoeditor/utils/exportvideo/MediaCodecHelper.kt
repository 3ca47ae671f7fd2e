package com.movie.effect.videoeditor.utils.exportvideo

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * Track selection for MediaExtractor. Each call selects at most one track, so use one extractor
 * per track when both audio and video are read.
 */
object MediaCodecHelper {
    /** Selects the first video track and returns its index, or -1 when there is none. */
    fun getAndSelectVideoTrackIndex(extractor: MediaExtractor): Int = selectFirstTrack(extractor, "video/")

    /** Selects the first audio track and returns its index, or -1 when there is none. */
    fun getAndSelectAudioTrackIndex(extractor: MediaExtractor): Int = selectFirstTrack(extractor, "audio/")

    private fun selectFirstTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (i in 0 until extractor.trackCount) {
            val mime: String? = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i)
                return i
            }
        }
        return -1
    }
}
