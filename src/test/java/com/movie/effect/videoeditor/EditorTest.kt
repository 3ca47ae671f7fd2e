/*
 * Drives EditVideoActivity under Robolectric through playback, seeking, trim, filter, effects,
 * ratio, rotation, flip and save. It also checks SeekBarVideo, createCropCenter and
 * VideoSurfaceView's effect lookup on their own. Most tests go through open, which builds a clip
 * and waits for the video view. They then press tool ids with click and read results from
 * videoEdit, the views, toasts, dialogs or private fields reached by reflection. Simulated time
 * moves only through play, so player position and labels follow the main looper's clock. Tool
 * panels live in fragment_tool_edit: apply keeps a change, cancel or back undoes it, and panel is
 * null once the panel has closed.
 */
package com.movie.effect.videoeditor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.movie.effect.videoeditor.data.model.EffectEdit
import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.gl.VideoSurfaceView
import com.movie.effect.videoeditor.screens.edit.EditVideoActivity
import com.movie.effect.videoeditor.screens.save.SaveVideoActivity
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.createCropCenter
import com.movie.effect.videoeditor.widgets.SeekBarEffectVideo
import com.movie.effect.videoeditor.widgets.SeekBarVideo
import kotlinx.android.synthetic.main.activity_edit_video.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private lateinit var activity: EditVideoActivity
    /**
     * Kept so a test can recreate the activity and pick up the new instance.
     */
    private lateinit var controller: ActivityController<EditVideoActivity>

    /**
     * Waits until fr_video has a child, so no test touches the video view before the activity has
     * added it; labels and thumbnail counts below assume the 3000 ms default unless a test passes
     * another length.
     */
    private fun open(lengthMs: Int = 3000): EditVideoActivity {
        startPhone()
        val path = clip("clip.mp4", lengthMs = lengthMs)
        controller = Robolectric.buildActivity(EditVideoActivity::class.java,
            Intent().putExtra(Constants.EXTRA_VIDEO, path)).setup()
        activity = controller.get()
        idleUntil { activity.fr_video.childCount > 0 }
        return activity
    }

    /**
     * Reads a private field by name through reflection; a renamed field fails with
     * NoSuchFieldException, and a wrong T only fails where the value is used, because the cast is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T =
        EditVideoActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity) as T

    /**
     * Read again on each use, so after recreate it gives the new activity's player.
     */
    private val player get() = field<MediaPlayer>("mp")

    /**
     * Advances the main looper clock by ms and runs everything that falls due, which is how
     * playback time passes in these tests.
     */
    private fun play(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Idling after the click runs posted work, such as fragment transactions, before the test
     * asserts.
     */
    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(activity.mainLooper).idle()
    }

    /**
     * Only rows that are laid out have a holder; the !! fails for a row that is off screen.
     */
    private fun item(list: Int, position: Int) =
        activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    private val panel get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_tool_edit)

    /**
     * Fills ed_time of the newest dialog; the tests rely on the dialog checking the text as it
     * changes, showing a range toast or clearing the field for a value it refuses.
     */
    private fun typeTime(text: String) {
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.ed_time).setText(text)
    }

    @Test
    fun editorPlaysSeeksAndPausesTheClip() {
        open()
        assertEquals("00:03", activity.tv_duration.text)
        // A 3 s clip gets four thumbnails, while the 12 s clip below gets 13.
        idleUntil { field<LongSparseArray<*>>("thumbsVideo").size() == 4 }
        play(1500)
        // After 1.5 s of play the label still shows 00:01, so it counts whole seconds.
        assertEquals("00:01", activity.tv_time.text)
        activity.videoView.performClick()
        assertFalse(player.isPlaying)
        val t = SystemClock.uptimeMillis()
        // All events share one down time, so the three touches form a single gesture.
        fun touch(action: Int, x: Float) = activity.sb_video.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0))
        touch(MotionEvent.ACTION_DOWN, 200f)
        // The finger moves left by three quarters of sb_video.size; the asserts below expect that
        // to leave both the label and the player at exactly 2000 ms.
        touch(MotionEvent.ACTION_MOVE, 200f - activity.sb_video.size * 0.75f)
        touch(MotionEvent.ACTION_UP, 200f - activity.sb_video.size * 0.75f)
        play(100)
        assertEquals("00:02", activity.tv_time.text)
        assertEquals(2000, player.currentPosition)
        activity.videoView.performClick()
        assertTrue(player.isPlaying)
    }

    @Test
    fun seekBarDragSeeksToTheShownPositionWithOrWithoutThumbnails() {
        // Without attributes the bar is 100 px a second.
        val bar = SeekBarVideo(RuntimeEnvironment.getApplication(), null)
        // Every onSeekTo value is kept in the order it arrives.
        val seeks = ArrayList<Int>()
        bar.listener = object : SeekBarVideo.SeekBarVideoListener {
            override fun onSeekTo(mms: Int) { seeks.add(mms) }
            override fun onStopTouch() {}
            override fun onTouch() {}
        }
        fun touch(action: Int, x: Float) = bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10f, 0))
        // Dragging left advances the time: 40 px left of the down point at 100 px a second gives
        // the first 400 ms, and moving right of it gives 0, never a negative time.
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 460f)
        touch(MotionEvent.ACTION_MOVE, 520f)
        touch(MotionEvent.ACTION_MOVE, 400f)
        // Three 100 px thumbnails are set mid-gesture; the last two moves, 40 px apart, must still
        // differ by 400 ms, so the scale holds with thumbnails as well.
        bar.updateThumbBitmaps(LongSparseArray<Bitmap>().apply {
            (0L..2L).forEach { put(it, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) }
        })
        touch(MotionEvent.ACTION_MOVE, 270f)
        touch(MotionEvent.ACTION_MOVE, 310f)
        assertEquals(listOf(400, 0, 0, 1000, 600), seeks)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnailOfAFrameAlreadyCroppedAndSizedStaysDrawable() {
        // The frame is already 50 x 50 and is an immutable copy; NATIVE graphics makes Robolectric
        // use real bitmaps, and cropping to the frame's own size must not return a recycled
        // bitmap.
        val frame = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        assertFalse(frame.createCropCenter(50, 1f).isRecycled)
    }

    @Test
    fun trimSetsTheRangeTheClipLoopsIn() {
        open(12_000)
        click(R.id.iv_trim)
        click(R.id.tv_end)
        typeTime("20")
        // For this 12 s clip the end field accepts only values from 5.0 to 12.0 seconds, as the
        // toast states, so 20 is refused.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.value_range) + " 5.0 ... 12.0"))
        typeTime("8")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_change).performClick()
        assertEquals("00:08", activity.findViewById<TextView>(R.id.tv_end).text)
        click(R.id.iv_apply)
        assertEquals(null, panel)
        activity.videoView.performClick()
        // After 8.1 s of play from the start, the clip has passed its 8 s end and the player is
        // expected to be paused at 0.
        play(8100)
        assertFalse(player.isPlaying)
        assertEquals(0, player.currentPosition)

        click(R.id.iv_trim)
        click(R.id.tv_start)
        // With the end at 8 s, a start of 4 is refused and the field emptied, while 2 is taken.
        typeTime("4")
        assertEquals("", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.ed_time).text.toString())
        typeTime("2")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_change).performClick()
        assertEquals(2000, activity.videoEdit.startTrim)
        // Cancel restores the start from before the panel opened, and the 8 s end applied earlier
        // stays.
        click(R.id.iv_cancel)
        assertEquals(0, activity.videoEdit.startTrim)
        assertEquals(8000, activity.videoEdit.endTrim)
    }

    @Test
    fun filterPreviewIsKeptByApplyAndUndoneByCancelOrBack() {
        open()
        click(R.id.iv_filter)
        item(R.id.rc_filter, 1).performClick()
        // Picking a filter previews it at once, and cancel goes back to the original filter.
        assertEquals(R.raw.fragment_filter_brightly, activity.videoEdit.resFilter)
        click(R.id.iv_cancel)
        assertEquals(R.raw.fragment_filter_original, activity.videoEdit.resFilter)
        click(R.id.iv_filter)
        item(R.id.rc_filter, 1).performClick()
        click(R.id.iv_apply)
        click(R.id.iv_trim)
        // Back from an unrelated trim panel leaves the applied filter alone.
        activity.onBackPressed()
        assertEquals(R.raw.fragment_filter_brightly, activity.videoEdit.resFilter)
        click(R.id.iv_filter)
        item(R.id.rc_filter, 2).performClick()
        // The preview is checked on the view's own videoEdit; back must then put the activity's
        // applied filter back.
        assertEquals(R.raw.fragment_filter_clean, activity.videoView.videoEdit.resFilter)
        activity.onBackPressed()
        assertEquals(R.raw.fragment_filter_brightly, activity.videoEdit.resFilter)
    }

    private fun recordEffect(position: Int, ms: Long) {
        // A long press starts recording and play lets the time pass; the hand-made ACTION_UP ends
        // the recording, because performLongClick sends no touch events.
        val effect = item(R.id.rc_effect, position)
        effect.performLongClick()
        play(ms)
        val t = SystemClock.uptimeMillis()
        effect.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    @Test
    fun longPressRecordsAnEffectThatUndoRemoves() {
        open()
        activity.videoView.performClick()
        click(R.id.iv_effect)
        recordEffect(1, 1000)
        val recorded = activity.videoEdit.effects!!.single()
        assertEquals(R.raw.fragment_glitch_1, recorded.res)
        // The recorded span matches the 1000 ms played, and sb_effect shows that same object.
        assertEquals(1000, recorded.timeEnd - recorded.timeStart)
        assertEquals(listOf(recorded), activity.findViewById<SeekBarEffectVideo>(R.id.sb_effect).effects)
        // vv_guide acts as undo here: the first click removes the effect, and the second finds
        // nothing left and shows message_undo.
        click(R.id.vv_guide)
        assertTrue(activity.videoEdit.effects!!.isEmpty())
        click(R.id.vv_guide)
        assertEquals(activity.getString(R.string.message_undo), ShadowToast.getTextOfLatestToast())
        recordEffect(2, 500)
        click(R.id.iv_apply)
        click(R.id.iv_effect)
        recordEffect(3, 500)
        // The effect recorded in the cancelled session is dropped, so only the one from position
        // 2, kept by apply, remains.
        click(R.id.iv_cancel)
        assertEquals(listOf(R.raw.fragment_glitch_rgb_shift), activity.videoEdit.effects!!.map { it.res })
    }

    @Test
    fun effectStripShowsARangeOverItsSecondAfterATrim() {
        open(12_000)
        // Thirteen thumbnails for 12 s; the test treats thumbs[n] as the thumbnail for second n.
        idleUntil { field<LongSparseArray<*>>("thumbsVideo").size() == 13 }
        click(R.id.iv_trim)
        click(R.id.tv_start)
        typeTime("2")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_change).performClick()
        click(R.id.iv_apply)
        click(R.id.iv_effect)
        recordEffect(1, 800)
        val effect = activity.videoEdit.effects!!.single()
        val strip = activity.findViewById<SeekBarEffectVideo>(R.id.sb_effect)
        val thumbs = ArrayList<RectF>()
        val ranges = ArrayList<RectF>()
        // A recording Canvas: every bitmap drawn counts as a thumbnail and every rounded rectangle
        // as an effect range, and nothing is painted.
        strip.draw(object : Canvas() {
            override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
                thumbs.add(RectF(left, top, left + bitmap.width, top + bitmap.height))
            }

            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                // Copied, so the record keeps the values it had at draw time whatever later
                // happens to the passed rect.
                ranges.add(RectF(rect))
            }
        })
        val second = thumbs[effect.timeStart / 1000]
        val range = ranges.single()
        // Maps a time into the thumbnail of the effect's start second, at 1000 ms per thumbnail
        // width; a start of 2300 ms, for example, lands in thumbs[2] at 30% of its width.
        fun x(ms: Int) = second.left + (ms - effect.timeStart / 1000 * 1000) * second.width() / 1000
        assertEquals(listOf(x(effect.timeStart), second.top, x(effect.timeEnd), second.bottom),
            listOf(range.left, range.top, range.right, range.bottom))
        // The range must also stay within the strip's width.
        assertTrue(range.left >= 0 && range.right <= strip.width)
    }

    @Test
    fun editorRecreatedWithAPanelOpenStartsAgainWithoutIt() {
        open()
        click(R.id.iv_effect)
        // Recreating with the effect panel open must come back with no panel shown.
        activity = controller.recreate().get()
        idleUntil { activity.fr_video.childCount > 0 }
        assertEquals(null, panel)
    }

    @Test
    fun effectAtATimeIsTheLastOneCoveringIt() {
        open()
        val view = activity.videoView
        // getEffectCurrent is private, so it is reached through reflection.
        val effectAt = VideoSurfaceView::class.java.getDeclaredMethod("getEffectCurrent", Int::class.java)
            .apply { isAccessible = true }
        fun at(ms: Int) = effectAt.invoke(view, ms) as Int
        // By the expected results below, the two effects span 0 to 1000 ms and 500 to 800 ms.
        view.videoEdit = VideoEdit("clip", arrayListOf(EffectEdit(1, 0, 0, 1000), EffectEdit(2, 0, 500, 800)))
        // Both ends of a span count as covered, the later effect wins where spans overlap, and
        // past every span the original shader is used.
        assertEquals(listOf(1, 2, 2, 1, R.raw.fragment_original), listOf(0, 500, 800, 1000, 1001).map(::at))
        // A set resEffectTemp is returned at a time that no effect covers.
        view.resEffectTemp = 3
        assertEquals(3, at(2000))
    }

    @Test
    fun ratioResizesTheFrameUntilCancelled() {
        open()
        val frame = activity.fr_video
        click(R.id.iv_ratio)
        click(R.id.iv_ratio_1_1)
        // 1:1 makes the frame a square on the shorter side of the native view size.
        val side = minOf(field<Int>("widthViewNative"), field<Int>("heightViewNative"))
        assertEquals(listOf(side, side), listOf(frame.layoutParams.width, frame.layoutParams.height))
        click(R.id.iv_apply)
        // Apply stores a square save size, here a height of 64, and flags the seek bar for an
        // update.
        assertEquals(64, activity.videoEdit.heightSave)
        assertTrue(field("updateSeekBarVideo"))
        click(R.id.iv_ratio)
        click(R.id.iv_ratio_16_9)
        // 16:9 previews a height of nine sixteenths of the native width; cancel then returns to
        // the applied square, and the ratio stays 1.
        assertEquals((field<Int>("widthViewNative") * 9 / 16f).toInt(), frame.layoutParams.height)
        click(R.id.iv_cancel)
        assertEquals(listOf(side, side), listOf(frame.layoutParams.width, frame.layoutParams.height))
        assertEquals(1f, activity.videoEdit.ratio)
    }

    @Test
    fun rotateTurnsLeftAndFlipMirrorsTheScreensHorizontal() {
        open()
        // A flip before any turn sets the horizontal flip.
        click(R.id.iv_flip)
        assertTrue(activity.videoEdit.isFlipHorizontal)
        // Each turn goes left by 90 degrees: 0 becomes 270, then 180, then 90.
        click(R.id.iv_rotate)
        assertEquals(270, activity.videoEdit.rotate)
        // At 270 the screen's horizontal axis is the video's vertical one, so this flip sets
        // isFlipVertical.
        click(R.id.iv_flip)
        assertTrue(activity.videoEdit.isFlipVertical)
        click(R.id.iv_rotate)
        // At 180 the clip keeps its 64 by 36 shape; at 90 it is shown 36 by 64 and the view is
        // turned 90 degrees.
        assertEquals(64 / 36f, activity.videoView.ratioVideo)
        click(R.id.iv_rotate)
        assertEquals(90, activity.videoEdit.rotate)
        assertEquals(36 / 64f, activity.videoView.ratioVideo)
        assertEquals(90f, activity.videoView.rotate)
    }

    @Test
    fun saveAsksForQualityOnlyAfterAChange() {
        open()
        click(R.id.tv_save)
        // Saving with no change only shows no_change.
        assertEquals(activity.getString(R.string.no_change), ShadowToast.getTextOfLatestToast())
        click(R.id.iv_flip)
        click(R.id.tv_save)
        // After a change the quality dialog opens; 480p starts SaveVideoActivity with the edit
        // passed as a string extra, sized 480 by 270 for this clip, and the editor finishes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_480p).performClick()
        val save = shadowOf(activity).nextStartedActivity
        assertEquals(SaveVideoActivity::class.java.name, save.component!!.className)
        val edit = VideoEdit.toObject(save.getStringExtra(Constants.EXTRA_VIDEO_EDIT)!!)
        assertEquals(listOf(480, 270), listOf(edit.widthSave, edit.heightSave))
        assertTrue(edit.isFlipHorizontal)
        assertTrue(activity.isFinishing)
    }
}
