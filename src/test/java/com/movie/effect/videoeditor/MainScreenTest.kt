/*
 * Runs MainActivity and its screens: the storage permission prompt, the guide, the collection of
 * saved videos, the phone video chooser, swipe-to-remove rows, and the rate and exit dialogs.
 * screen is whatever fragment fills R.id.fragment, and tests wait with idleUntil for a fragment
 * type or a row count before touching it. saved puts clips into Constants.VIDEO with set
 * modification times, which fix their order. Clips made with clip alone are the phone's other
 * videos.
 */
package com.movie.effect.videoeditor

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.movie.effect.videoeditor.screens.edit.EditVideoActivity
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.screens.main.fragments.CollectionVideoFragment
import com.movie.effect.videoeditor.screens.main.fragments.CreateNewVideoFragment
import com.movie.effect.videoeditor.screens.main.fragments.VideosFragment
import com.movie.effect.videoeditor.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var activity: MainActivity

    private fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.fragment)

    private fun list(id: Int) = activity.findViewById<RecyclerView>(id)

    /**
     * Only rows laid out as children are read.
     */
    private fun names(id: Int) = (0 until list(id).childCount).map {
        list(id).getChildAt(it).findViewById<TextView>(R.id.tv_name).text.toString()
    }

    /**
     * The modification time is what orders the collection list.
     */
    private fun saved(name: String, modified: Long) =
        File(clip(name, File(Constants.VIDEO))).apply { setLastModified(modified) }

    @Test
    fun firstGrantMakesFoldersAndLoadsCreateNew() {
        startPhoneUngranted()
        launch()
        val prompt = shadowOf(activity).lastRequestedPermission
        // Both storage permissions are asked for together on the first launch.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            prompt.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*prompt.requestedPermissions)
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        // With nothing saved, the granted app shows CreateNew and has made both VIDEO and TEMP.
        idleUntil { screen is CreateNewVideoFragment }
        assertTrue(File(Constants.VIDEO).isDirectory && File(Constants.TEMP).isDirectory)
    }

    @Test
    fun guideShowsOnTheFirstStartOnly() {
        startPhone()
        saved("a.mp4", 1000)
        launch()
        idleUntil { screen is CollectionVideoFragment }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vv_guide).visibility)
        // A second launch within the same test must not show the guide again.
        launch()
        idleUntil { screen is CollectionVideoFragment }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vv_guide).visibility)
    }

    @Test
    fun collectionListsSavedVideosNewestFirstAndPlaysThem() {
        startPhone()
        saved("old.mp4", 1_000_000)
        val newest = saved("new.mp4", 2_000_000)
        // This clip is outside VIDEO, so the collection leaves it out.
        clip("phone.mp4")
        launch()
        idleUntil { list(R.id.rc_collection)?.childCount == 2 }
        // The newest modification time comes first.
        assertEquals(listOf("new.mp4", "old.mp4"), names(R.id.rc_collection))
        list(R.id.rc_collection).getChildAt(0).findViewById<View>(R.id.iv_play).performClick()
        assertPlays(newest, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mainScreenKeepsWorkingAfterANewIntentOrARecreation() {
        startPhone()
        saved("a.mp4", 1000)
        clip("phone.mp4")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idleUntil { list(R.id.rc_collection)?.childCount == 1 }
        // Loads wait until the end, so the reload is pending when the activity is recreated and
        // the screen tapped is the one the system restored.
        val loads = ArrayList<Runnable>()
        // Each load is held in loads instead of running.
        ShadowPausedAsyncTask.overrideExecutor { loads.add(it) }
        controller.newIntent(Intent(activity, MainActivity::class.java))
        // The recreated activity restores the screen, and the tap lands before any held load runs.
        activity = controller.recreate().get()
        activity.findViewById<View>(R.id.iv_choose_video).performClick()
        loads.forEach { it.run() }
        // Once the held loads run, the chooser must still fill with the one phone video.
        idleUntil { screen is VideosFragment && list(R.id.rc_video)?.childCount == 1 }
    }

    /**
     * Swipes a row left and then taps near its right edge, where the first underlay button is
     * drawn, since the buttons are laid out from the row's right edge leftwards.
     */
    private fun swipeAndTapButton(row: View, beforeTap: () -> Unit = {}) {
        val rows = list(R.id.rc_collection)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        // Events are 16 ms apart and share one down time, so they form a single gesture.
        fun touch(action: Int, x: Float, step: Int) =
            rows.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, row.right - 5f, 0)
        // Ten moves of a tenth of the row each carry the finger across the whole width, a full
        // swipe.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, row.right - 5f - step * row.width / 10f, step)
        touch(MotionEvent.ACTION_UP, row.left.toFloat(), 11)
        // One second lets the swipe settle before the list is drawn.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        // The buttons are placed when the list draws.
        rows.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(rows.width, rows.height, android.graphics.Bitmap.Config.ARGB_8888)))
        // Runs between drawing and the tap, so a test can change the list at exactly that point.
        beforeTap()
        touch(MotionEvent.ACTION_DOWN, row.right - 5f, 20)
        touch(MotionEvent.ACTION_UP, row.right - 5f, 21)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun swipedRowRemovesItsVideoAndAnEmptiedListShowsCreateNew() {
        startPhone()
        val file = saved("a.mp4", 1000)
        launch()
        idleUntil { list(R.id.rc_collection)?.childCount == 1 }
        swipeAndTapButton(list(R.id.rc_collection).getChildAt(0))
        // Cancel in the confirm dialog keeps the file.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel).performClick()
        assertTrue(file.exists())
        swipeAndTapButton(list(R.id.rc_collection).getChildAt(0))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_remove).performClick()
        // Removing the only video empties the list, which brings back CreateNew.
        idleUntil { screen is CreateNewVideoFragment }
        assertFalse(file.exists())
    }

    @Test
    fun swipeButtonOfARowWithNoKnownPositionRemovesNothing() {
        startPhone()
        val files = listOf(saved("a.mp4", 2000), saved("b.mp4", 1000))
        launch()
        idleUntil { list(R.id.rc_collection)?.childCount == 2 }
        swipeAndTapButton(list(R.id.rc_collection).getChildAt(1)) {
            // A data change just before the tap replaces the swiped row's holder, so the tapped
            // button has no known position.
            list(R.id.rc_collection).adapter!!.notifyDataSetChanged()
        }
        // No dialog is shown and both files stay.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(files.all { it.exists() })
    }

    @Test
    fun rateIconAndBackOpenTheStorePageOrFinish() {
        startPhone()
        saved("a.mp4", 1000)
        launch()
        idleUntil { screen is CollectionVideoFragment }
        activity.findViewById<View>(R.id.iv_rate_app).performClick()
        // The rate icon opens the store page through a market URI.
        assertEquals("market://details?id=com.movie.effect.videoeditor",
            shadowOf(activity).nextStartedActivity.data.toString())
        activity.onBackPressed()
        // While the guide shows, the first back only hides it.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vv_guide).visibility)
        activity.onBackPressed()
        // The next back shows the rating dialog, where five stars opens the store page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.iv_rate5).performClick()
        assertEquals("market://details?id=com.movie.effect.videoeditor",
            shadowOf(activity).nextStartedActivity.data.toString())
        activity.onBackPressed()
        // Later in that dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_later).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chooseListsPhoneVideosAndOpensTheEditor() {
        startPhone()
        val older = clip("older.mp4", lengthMs = 65_000).also { File(it).setLastModified(1_000_000) }
        val newer = clip("newer.mp4").also { File(it).setLastModified(2_000_000) }
        // short.mp4, at 900 ms, and saved.mp4 both stay out of the chooser, which shows only two
        // rows.
        clip("short.mp4", lengthMs = 900)
        saved("saved.mp4", 3_000_000)
        launch()
        idleUntil { screen is CollectionVideoFragment }
        activity.findViewById<View>(R.id.iv_choose_video).performClick()
        idleUntil { screen is VideosFragment && list(R.id.rc_video)?.childCount == 2 }
        // The chooser grid has three columns.
        assertEquals(3, (list(R.id.rc_video).layoutManager as GridLayoutManager).spanCount)
        val durations = (0..1).map { list(R.id.rc_video).getChildAt(it).findViewById<TextView>(R.id.tv_duration).text }
        // Newest first: the 3 s clip, then the 65 s one shown as 01:05.
        assertEquals(listOf("00:03", "01:05"), durations)
        list(R.id.rc_video).getChildAt(1).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(EditVideoActivity::class.java.name, edit.component!!.className)
        // The second row opens the editor with the older clip's path.
        assertEquals(older, edit.getStringExtra(Constants.EXTRA_VIDEO))
        assertTrue(newer.isNotEmpty())
    }

    @Test
    fun videoWithoutAReadableFrameGivesTheVideoErrorToast() {
        startPhone()
        // Ten bytes with a 4 s duration registered, so the file is listed but has no readable
        // frame.
        val broken = File(android.os.Environment.getExternalStorageDirectory(), "broken.mp4").apply { writeBytes(ByteArray(10)) }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(broken.absolutePath),
            android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        launch()
        idleUntil { screen is CreateNewVideoFragment }
        activity.findViewById<View>(R.id.tv_create_new).performClick()
        idleUntil { list(R.id.rc_video)?.childCount == 1 }
        list(R.id.rc_video).getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        ShadowToast.reset()
        // A retriever that throws IllegalArgumentException for the file gives the same toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.absolutePath), IllegalArgumentException())
        list(R.id.rc_video).getChildAt(0).performClick()
        assertEquals(activity.getString(R.string.video_error), ShadowToast.getTextOfLatestToast())
    }
}
