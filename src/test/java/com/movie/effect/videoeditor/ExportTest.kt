/*
 * Exports VideoEdit objects through SaveVideoActivity and checks what lands in Constants.VIDEO:
 * length, frame count, size and the media scan. It also checks that failed exports leave no file.
 * export waits until the progress label shows the done or error string, or until any toast
 * appears, and returns the last progress text. Clips come from clip and partialClip, and length
 * and frames are read back with MediaMetadataRetriever and MediaExtractor.
 */
package com.movie.effect.videoeditor

import android.content.Intent
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.screens.save.SaveVideoActivity
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.exportvideo.MediaCodecHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import phone.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private lateinit var activity: SaveVideoActivity
    /**
     * Filled by every export in a test, so a test that exports twice clears it between runs.
     */
    private val progress = ArrayList<String>()

    /**
     * Defaults to a 64 by 36 clip kept whole and saved at 480 by 270 with the original filter;
     * change runs last, so a test can override any of these.
     */
    private fun edit(path: String, lengthMs: Int = 3000, change: VideoEdit.() -> Unit) = VideoEdit(path,
        duration = lengthMs, width = 64, height = 36, endTrim = lengthMs, widthSave = 480, heightSave = 270,
        resFilter = R.raw.fragment_filter_original).apply(change)

    private fun export(edit: VideoEdit): String {
        // Only create runs, and the watcher is added after it, so label text set before that point
        // is not recorded.
        activity = Robolectric.buildActivity(SaveVideoActivity::class.java,
            Intent().putExtra(Constants.EXTRA_VIDEO_EDIT, edit.toString())).create().get()
        activity.findViewById<TextView>(R.id.tv_progress).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { progress.add(s.toString()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val done = listOf(activity.getString(R.string.done), activity.getString(R.string.error))
        // Ends on either label, or on any toast, which covers failures that report only by toast.
        idleUntil { progress.lastOrNull() in done || ShadowToast.getTextOfLatestToast() != null }
        // Empty when the label never changed.
        return progress.lastOrNull() ?: ""
    }

    private fun saved() = File(Constants.VIDEO).listFiles()!!.toList()

    private fun metadata(path: String, vararg keys: Int) = MediaMetadataRetriever().run {
        setDataSource(path)
        // The !! fails when the file lacks the key.
        keys.map { extractMetadata(it)!!.toInt() }
    }

    private fun videoSize(path: String) =
        metadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)

    /** The clip's length in milliseconds and its video frames, as the phone reads them back. */
    private fun lengthAndFrames(path: String): Pair<Int, Int> {
        val length = metadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION).single()
        val extractor = MediaExtractor().apply { setDataSource(path) }
        MediaCodecHelper.getAndSelectVideoTrackIndex(extractor)
        var frames = 0
        // Counts one frame per advance, until sampleTrackIndex turns negative at the end of the
        // data.
        while (extractor.sampleTrackIndex >= 0) {
            frames++
            extractor.advance()
        }
        return length to frames
    }

    // 2.0 s to 9.5 s of a 12 s clip at 10 frames a second holds 76 frames over 7.5 s.
    private fun trimmed(path: String) = edit(path, 12_000) { startTrim = 2000; endTrim = 9500 }

    @Test
    fun trimAloneIsRemuxedIntoTheCollectionAndPlaysOnTap() {
        startPhone()
        assertEquals("Done", export(trimmed(clip("clip.mp4", lengthMs = 12_000))))
        val out = saved().single()
        // 76 frames for 7.5 s is the length in seconds times ten, plus one.
        assertEquals(7500 to 76, lengthAndFrames(out.absolutePath))
        // The first progress text recorded is a percentage followed by two or three dots.
        assertTrue(progress.first().matches(Regex("\\d+%\\.\\.\\.?")))
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.absolutePath))
        activity.findViewById<View>(R.id.iv_thumb_video).performClick()
        assertPlays(out, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun trimAndFilterAreTrimmedIntoTempThenReencoded() {
        startPhone()
        val source = clip("clip.mp4", lengthMs = 12_000)
        // A filter on top of the same trim: the output takes the 480 by 270 save size, keeps the
        // plain trim's length and frames, and leaves TEMP empty.
        assertEquals("Done", export(trimmed(source).apply { resFilter = R.raw.fragment_filter_cool }))
        val out = saved().single()
        assertEquals(listOf(480, 270), videoSize(out.absolutePath))
        assertEquals(7500 to 76, lengthAndFrames(out.absolutePath))
        assertTrue(progress.any { it.matches(Regex("\\d+%\\.\\.\\.?")) })
        assertTrue(File(Constants.TEMP).listFiles()!!.isEmpty())
    }

    @Test
    fun quarterTurnSwapsTheEvenedSaveSize() {
        startPhone()
        val source = clip("clip.mp4")
        for (turn in listOf(90, -90)) {
            progress.clear()
            // Odd save sizes of 481 by 271 are evened to 482 by 272 and, for a quarter turn either
            // way, swapped to 272 by 482.
            assertEquals("Done", export(edit(source) { rotate = turn; widthSave = 481; heightSave = 271 }))
            assertEquals(listOf(272, 482), videoSize(saved().single().absolutePath))
            // Removed, so that saved().single() sees only the next run's file.
            saved().forEach { it.delete() }
        }
    }

    @Test
    fun ratioOfTheSourceNeedsNoReencoding() {
        startPhone()
        val source = clip("clip.mp4")
        // The ratio equals the source's 64 by 36; the 1.0 to 2.5 s trim gives 1500 ms and 16
        // frames, again the length times ten plus one.
        assertEquals("Done", export(edit(source) { startTrim = 1000; endTrim = 2500; ratio = 64 / 36f }))
        assertEquals(1500 to 16, lengthAndFrames(saved().single().absolutePath))
    }

    private fun partialClip(withVideo: Boolean): String {
        val file = File(Constants.FOLDER, "partial.mp4")
        // A 640 byte file holding a single 3 s track, either video or audio, and nothing else.
        val format = if (withVideo) MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36)
        else MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        file.writeBytes(ByteArray(640))
        format.setLong(MediaFormat.KEY_DURATION, 3_000_000)
        Phone.addTracks(file.absolutePath, listOf(Phone.Track(format, ByteArray(640), Phone.FRAME_BYTES)))
        return file.absolutePath
    }

    @Test
    fun failedTrimShowsTheErrorAndLeavesNoFile() {
        startPhone()
        // Trimming the video-only partial file must end with the error toast and no saved file.
        export(edit(partialClip(withVideo = true)) { startTrim = 1000 })
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun clipWithoutVideoEndsInError() {
        startPhone()
        // With no video track, even a plain flip ends on the Error label and the error toast.
        assertEquals("Error", export(edit(partialClip(withVideo = false)) { isFlipHorizontal = true }))
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertTrue(saved().isEmpty())
    }

    @Test
    fun backReturnsToAFreshMainActivity() {
        startPhone()
        export(edit(clip("clip.mp4")) { startTrim = 1000 })
        // Back starts MainActivity as a new task that clears the old one, and this activity
        // finishes.
        activity.onBackPressed()
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertTrue(activity.isFinishing)
    }
}
