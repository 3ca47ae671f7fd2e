/*
 * Plays the chosen video and lets the user edit it: trim it, add timed effects, change the aspect
 * ratio, pick a filter, rotate it and flip it. Every change goes into the videoEdit object, and
 * saving sends it as a string to SaveVideoActivity. onCreate builds videoEdit from the intent path
 * and then calls setupView. setupView wires the tool buttons, creates the thumbnail task and sets
 * up the MediaPlayer, whose prepared listener fills in sizes and duration, adds the surface view
 * and starts a 20 ms poll loop. Each tool panel is a fragment in fragment_tool_edit that reports
 * back through the EditVideoView callback objects below, and the snapshot in jsonBackup lets
 * cancel and back undo a panel's changes. videoView is lateinit and is assigned only inside the
 * post in addVideoView; rotate, flip and the panel callbacks all read it.
 */
package com.movie.effect.videoeditor.screens.edit

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.LongSparseArray
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectEdit
import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.dialogs.QualityDialog
import com.movie.effect.videoeditor.gl.VideoSurfaceView
import com.movie.effect.videoeditor.screens.BaseActivity
import com.movie.effect.videoeditor.screens.edit.fragments.EffectFragment
import com.movie.effect.videoeditor.screens.edit.fragments.FilterFragment
import com.movie.effect.videoeditor.screens.edit.fragments.RatioFragment
import com.movie.effect.videoeditor.screens.edit.fragments.TrimFragment
import com.movie.effect.videoeditor.screens.save.SaveVideoActivity
import com.movie.effect.videoeditor.tasks.ThumbVideoTask
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.addFragment
import com.movie.effect.videoeditor.utils.formatTime
import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.widgets.SeekBarVideo
import kotlinx.android.synthetic.main.activity_edit_video.*

class EditVideoActivity : BaseActivity() {

    // Created in setupVideo and set to null in release; most callers reach it through !!.
    private var mp: MediaPlayer? = null
    // Cancel and back paths replace this whole object from jsonBackup, so each of them also
    // reassigns videoView.videoEdit to keep the renderer on the current object.
    lateinit var videoEdit: VideoEdit
    lateinit var videoView: VideoSurfaceView

    // When false, the poll loop still moves the main seek bar's index and start but skips
    // invalidate, so the bar does not redraw while a panel is open. Each tool click sets it false;
    // rotate, flip and every apply, cancel or back set it true.
    private var updateSeekBarVideo: Boolean = true

    // While true, the poll loop passes the playback offset to the effect panel's thumbnail strip.
    // Opening the effect tool sets it; effect apply and cancel, ratio cancel and back clear it.
    private var updateSeekBarEffectVideo = false

    // The panel fields are created on first open and reused after that; later opens only refresh
    // values such as the effect list or ratioTemp.
    private var trimVideoFragment: TrimFragment? = null

    private var filterVideoFragment: FilterFragment? = null

    private var effectVideoFragment: EffectFragment? = null

    private var ratioFragment: RatioFragment? = null

    // Handler and runnable for the 20 ms poll loop started in handleLoopVideo and stopped in
    // release.
    private var handleVideo: Handler? = null
    private var runnableVideo: Runnable? = null

    // Thumbnails keyed by the arg1 of each thumbnail message; the same map instance feeds the main
    // seek bar and both panels.
    private var thumbsVideo = LongSparseArray<Bitmap>()
    // Started with onStart(duration) from the prepared listener, once the duration is known, and
    // stopped in release.
    private var thumbsVideoThread: ThumbVideoTask? = null
    private var thumbsVideoHandler: Handler? = null

    // Serialized videoEdit taken when the effect, ratio or filter panel opens; cancel and back
    // rebuild videoEdit from it. The trim panel, which restores its own range, clears it. While it
    // is null, cancel leaves videoEdit as it is.
    private var jsonBackup: String? = null

    private lateinit var qualityDialog: QualityDialog

    // True only while the ratio panel is open, so that back also runs cancelRatio and restores the
    // frame size.
    private var isShowRatio = false

    // videoEdit must be built from the intent path before setupView runs, because loadThumbsVideo
    // and setupVideo read videoEdit.path.
    override fun onCreate(savedInstanceState: Bundle?) {
        // No tool panel is restored: each is built only through its newInstance, and the edit it
        // acts on starts again from the intent below.
        super.onCreate(null)
        setContentView(R.layout.activity_edit_video)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        videoEdit = VideoEdit(view.video)

        // checkEditVideo treats this original filter as no change, so this starting value is what
        // a later filter is compared against.
        videoEdit.resFilter = R.raw.fragment_filter_original

        setupView()
    }

    // Touching the bar pauses playback, and dragging seeks the player and updates the time label.
    // From API 26 it seeks with SEEK_PREVIOUS_SYNC, which lands on the sync frame at or before the
    // target; older versions use the int seekTo.
    private val seekBarVideoListener = object : SeekBarVideo.SeekBarVideoListener {
        override fun onTouch() {
            mp!!.pause()
        }

        // Nothing happens on release: playback stays paused until something starts it, such as a
        // tap on the video.
        override fun onStopTouch() {
        }

        override fun onSeekTo(mms: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp!!.seekTo(mms.toLong(), MediaPlayer.SEEK_PREVIOUS_SYNC)
            } else {
                mp!!.seekTo(mms)
            }
            tv_time.text = formatTime(mms)
        }
    }

    // All tool buttons share this listener, with the icon and label of a tool sharing one branch.
    // Before any branch runs, open panels are popped, main seek-bar redraw is paused and the ratio
    // flag is cleared. Rotate and flip open no panel, so they switch redraw back on.
    private val onClickToolEdit = View.OnClickListener {
        clearStackFragment()
        updateSeekBarVideo = false
        isShowRatio = false

        when (it.id) {
            iv_trim.id, tv_trim.id -> {
                jsonBackup = null
                if (trimVideoFragment == null) {
                    // The fragment gets startTrim and duration only at this first creation; later
                    // opens show the same instance.
                    trimVideoFragment = TrimFragment.newInstance(
                        thumbsVideo,
                        videoEdit.startTrim,
                        videoEdit.duration,
                        videoEdit.duration,
                        trimView
                    )
                }
                addFragment(this@EditVideoActivity, R.id.fragment_tool_edit, trimVideoFragment!!)
            }

            iv_effect.id, tv_effect.id -> {
                // Playback is paused here because startAddEffect starts it again when the user
                // begins recording an effect.
                mp?.pause()
                jsonBackup = videoEdit.toString()
                updateSeekBarEffectVideo = true
                if (effectVideoFragment == null) {
                    effectVideoFragment =
                        EffectFragment.newInstance(thumbsVideo, effectView)
                }
                // The current list is handed over on every open, so the panel shows the list of
                // the present videoEdit even after a cancel has replaced it.
                effectVideoFragment?.setListEffectCurrent(videoEdit.effects)
                addFragment(this@EditVideoActivity, R.id.fragment_tool_edit, effectVideoFragment!!)
            }

            iv_ratio.id, tv_ratio.id -> {
                jsonBackup = videoEdit.toString()
                if (ratioFragment == null) {
                    // ratioTemp is then set to the current ratio, where 0f means the original
                    // aspect.
                    ratioFragment = RatioFragment.newInstance(1f, ratioView)
                }
                ratioFragment?.ratioTemp = videoEdit.ratio
                addFragment(this@EditVideoActivity, R.id.fragment_tool_edit, ratioFragment!!)
                // This is set after the shared reset at the top of the listener, which would
                // otherwise clear it.
                isShowRatio = true
            }

            iv_filter.id, tv_filter.id -> {
                jsonBackup = videoEdit.toString()
                if (filterVideoFragment == null) {
                    filterVideoFragment =
                        FilterFragment.newInstance(filterView)
                }
                addFragment(this@EditVideoActivity, R.id.fragment_tool_edit, filterVideoFragment!!)
            }

            iv_rotate.id, tv_rotate.id -> {
                updateSeekBarVideo = true
                // rotationLeft steps videoEdit.rotate by a quarter turn, and a quarter or
                // three-quarter turn swaps the displayed aspect. Example: for 1920x1080, rotate
                // 270 gives 1080/1920 = 0.5625 and rotate 180 gives 1.777.
                val rotate = rotationLeft()
                val ratio = if (Math.abs(rotate) == 90 || Math.abs(rotate) == 270) {
                    videoEdit.height.toFloat() / videoEdit.width

                } else {
                    videoEdit.width.toFloat() / videoEdit.height
                }
                videoView.rotate = rotate.toFloat()
                videoView.ratioVideo = ratio
                videoView.requestLayout()
            }

            iv_flip.id, tv_flip.id -> {
                updateSeekBarVideo = true
                // The file orientation plus the user rotation decides which axis shows as
                // horizontal on screen. Example: orientation 90 with rotate 0 gives 90 and toggles
                // isFlipVertical, while orientation 0 with rotate 180 gives 180 and toggles
                // isFlipHorizontal.
                val resultDirection = (videoEdit.orientation + videoEdit.rotate) % 360
                if (resultDirection == 90 || resultDirection == 270) {
                    videoEdit.isFlipVertical = !videoEdit.isFlipVertical
                } else {
                    videoEdit.isFlipHorizontal = !videoEdit.isFlipHorizontal
                }
                videoView.videoEdit = videoEdit
            }
        }
    }

    // The getter reads the EXTRA_VIDEO extra on every access; VideoEdit's constructor and
    // setDataSource both use it as the source path.
    private val view = object : EditVideoView.View {
        override val video: String get() = intent.getStringExtra(Constants.EXTRA_VIDEO)
    }

    private val trimView = object : EditVideoView.TrimView {
        // Each drag of a trim handle writes the start or end and seeks with SEEK_CLOSEST on API 26
        // and up, so the preview shows the exact boundary frame rather than a sync frame.
        override fun updateTimeTrimVideo(time: Int, isEnd: Boolean) {
            if (isEnd) {
                videoEdit.endTrim = time
            } else {
                videoEdit.startTrim = time
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp!!.seekTo(time.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                mp!!.seekTo(time)
            }
        }

        override fun saveTimeTrimVideo() {
            clearStackFragment()
            updateSeekBarVideo = true
        }

        // The fragment passes back the range it started with, and that range overwrites any values
        // written while dragging.
        override fun cancelTimeTrimVideo(startTrim: Int, endTrim: Int) {
            videoEdit.endTrim = endTrim
            videoEdit.startTrim = startTrim
            clearStackFragment()
            updateSeekBarVideo = true
        }
    }

    private val effectView = object : EditVideoView.EffectView {
        override val effects: ArrayList<EffectEdit>?
            get() = videoEdit.effects

        // Recording starts playback, shows the effect live through resEffectTemp and appends an
        // EffectEdit with the current position as its start and 0 as its end. endAddEffect must
        // follow to close it.
        override fun startAddEffect(resEffect: Int, color: Int) {
            if (mp != null && !mp!!.isPlaying) {
                mp?.start()
            }
            videoView.resEffectTemp = resEffect
            if (videoEdit.effects == null) {
                videoEdit.effects = ArrayList<EffectEdit>()
            }

            val time = mp!!.currentPosition

            Log.e("EFFECT", "start$time")

            videoEdit.effects!!.add(EffectEdit(resEffect, color, time, 0))
            videoView.videoEdit = videoEdit
        }

        // Closes the last EffectEdit with the current position. Example: pressed at 2300 ms and
        // released at 4100 ms gives an effect from 2300 to 4100. It expects a prior
        // startAddEffect, since it reads effects!! and its last index.
        override fun endAddEffect() {
            mp?.pause()

            videoView.resEffectTemp = -1
            videoEdit.effects!![videoEdit.effects!!.lastIndex].timeEnd = mp!!.currentPosition

            videoView.videoEdit = videoEdit

            effectVideoFragment?.updateSeekBarEffect(videoEdit.effects)
        }

        // The flags are reset and the panel closed first, so they change even when there is no
        // snapshot to restore.
        override fun cancelEffect() {
            updateSeekBarEffectVideo = false
            updateSeekBarVideo = true
            clearStackFragment()
            videoView.resEffectTemp = -1
            if (jsonBackup == null) {
                return
            }
            videoEdit = VideoEdit.toObject(jsonBackup!!)
            videoView.videoEdit = videoEdit
        }

        // Removes only the most recent effect, and shows the message_undo toast when the list is
        // null or empty. An emptied list stays non-null.
        override fun undoEffect() {
            if (mp != null && mp!!.isPlaying) {
                mp?.pause()
            }
            if (videoEdit.effects == null || videoEdit.effects!!.size == 0) {
                Toast.makeText(baseContext, getString(R.string.message_undo), Toast.LENGTH_SHORT)
                    .show()
                return
            }

            videoEdit.effects!!.removeAt(videoEdit.effects!!.lastIndex)
            videoView.videoEdit = videoEdit
            videoView.requestRender()
        }

        // The edited videoEdit is kept as it stands; jsonBackup is not cleared here.
        override fun applyEffect() {
            updateSeekBarEffectVideo = false
            updateSeekBarVideo = true
            clearStackFragment()
            videoView.resEffectTemp = -1
        }
    }

    private val ratioView = object : EditVideoView.RatioView {
        // Stores the ratio and resizes fr_video to the largest box of that ratio inside the native
        // frame, then detaches and re-adds videoView so it takes the new bounds.
        override fun changeRatio(ratio: Float) {
            if (mp != null && !mp!!.isPlaying) {
                mp?.start()
            }
            videoEdit.ratio = ratio

            val newRatio = getWidthHeightWithRatio(ratio)
            val layoutParams = fr_video.layoutParams
            layoutParams.width = newRatio.first
            layoutParams.height = newRatio.second
            fr_video.layoutParams = layoutParams
            fr_video.removeAllViews()
            fr_video.addView(videoView)
        }

        // The save height follows the chosen ratio. Example: widthSave 1080 with ratio 0.8 gives
        // heightSave 1350.
        override fun applyRatio() {
            clearStackFragment()
            updateSeekBarVideo = true
            videoEdit.heightSave = (videoEdit.widthSave * 1 / videoEdit.ratio).toInt()
        }

        // Restores the snapshot and then the frame size that matches the restored ratio. It
        // returns before closing the panel when there is no snapshot.
        override fun cancelRatio() {
            updateSeekBarEffectVideo = false
            updateSeekBarVideo = true
            videoView.resEffectTemp = -1
            if (jsonBackup == null) {
                return
            }
            videoEdit = VideoEdit.toObject(jsonBackup!!)
            videoView.videoEdit = videoEdit
            clearStackFragment()
            val newRatio = getWidthHeightWithRatio(videoEdit.ratio)
            val layoutParams = fr_video.layoutParams
            layoutParams.width = newRatio.first
            layoutParams.height = newRatio.second
            fr_video.layoutParams = layoutParams
            fr_video.removeAllViews()
            fr_video.addView(videoView)
        }
    }

    private val filterView = object : EditVideoView.FilterView {
        // The filter is applied to the preview at once; onCancel undoes it by restoring the
        // snapshot.
        override fun onChangeFilter(resFilter: Int) {
            videoEdit.resFilter = resFilter
            videoView.videoEdit = videoEdit
        }

        override fun onApply() {
            updateSeekBarVideo = true
            clearStackFragment()
        }

        override fun onCancel() {
            clearStackFragment()
            updateSeekBarVideo = true
            if (jsonBackup == null) {
                return
            }
            videoEdit = VideoEdit.toObject(jsonBackup!!)
            videoView.videoEdit = videoEdit
        }
    }

    // super pops the open panel, or finishes the activity when none is open. The snapshot is then
    // restored, and for the ratio panel cancelRatio also puts back the frame size.
    override fun onBackPressed() {
        super.onBackPressed()
        updateSeekBarVideo = true
        updateSeekBarEffectVideo = false
        if (jsonBackup == null) {
            return
        }
        videoEdit = VideoEdit.toObject(jsonBackup!!)
        videoView.videoEdit = videoEdit
        videoView.resEffectTemp = -1
        if (isShowRatio) {
            isShowRatio = false
            ratioView.cancelRatio()
        }
    }

    // loadThumbsVideo runs before setupVideo so that thumbsVideoThread exists when the prepared
    // listener calls onStart. Save opens the quality dialog only when checkEditVideo finds a
    // change; otherwise it shows the no_change toast.
    private fun setupView() {
        sb_video.listener = seekBarVideoListener
        iv_trim.setOnClickListener(onClickToolEdit)
        tv_trim.setOnClickListener(onClickToolEdit)


        iv_effect.setOnClickListener(onClickToolEdit)
        tv_effect.setOnClickListener(onClickToolEdit)
        iv_ratio.setOnClickListener(onClickToolEdit)
        tv_ratio.setOnClickListener(onClickToolEdit)
        iv_filter.setOnClickListener(onClickToolEdit)
        tv_filter.setOnClickListener(onClickToolEdit)
        iv_rotate.setOnClickListener(onClickToolEdit)
        tv_rotate.setOnClickListener(onClickToolEdit)
        tv_flip.setOnClickListener(onClickToolEdit)
        iv_flip.setOnClickListener(onClickToolEdit)

        loadThumbsVideo()
        setupVideo()

        iv_back.setOnClickListener {
            finish()
        }

        tv_save.setOnClickListener {
            if (checkEditVideo()) {
                qualityDialog.show()
            } else {
                Toast.makeText(
                    baseContext, getString(R.string.no_change), Toast
                        .LENGTH_SHORT
                ).show()
            }
        }

        qualityDialog = QualityDialog(this, object : QualityDialog.ClickListener {
            // The dialog gives the output width, and the height follows the chosen ratio or, when
            // it is 0f, the source aspect. Example: width 720 with a 1920x1080 source gives ratio
            // 1.777 and heightSave 405. The edit is then serialized to SaveVideoActivity and this
            // screen finishes.
            override fun quality(width: Int) {
                if (videoEdit.ratio != 0f) {
                    videoEdit.widthSave = width
                    videoEdit.heightSave = (videoEdit.widthSave * 1 / videoEdit.ratio).toInt()
                } else {
                    val ratio = videoEdit.width.toFloat() / videoEdit.height
                    videoEdit.widthSave = width
                    videoEdit.heightSave = (videoEdit.widthSave * 1 / ratio).toInt()
                }

                startActivity(Intent(this@EditVideoActivity, SaveVideoActivity::class.java).also {
                    it.putExtra(Constants.EXTRA_VIDEO_EDIT, videoEdit.toString())
                })
                overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
                finish()
            }
        })

    }

    // Returns true as soon as any field differs from the starting values set in onCreate and the
    // prepared listener. A non-null effects list counts even when undo has emptied it, and a
    // rotate of 0 or 360 counts as unrotated.
    private fun checkEditVideo(): Boolean {
        if (videoEdit.startTrim != 0) {
            return true
        }

        if (videoEdit.endTrim != videoEdit.duration) {
            return true
        }

        if (videoEdit.isFlipHorizontal) {
            return true
        }

        if (videoEdit.isFlipVertical) {
            return true
        }

        if (videoEdit.resFilter != R.raw.fragment_filter_original) {
            return true
        }

        if (videoEdit.effects != null) {
            return true
        }

        if (videoEdit.rotate != 360 && videoEdit.rotate != 0) {
            return true
        }

        if (videoEdit.ratio != 0f) {
            return true
        }

        return false
    }

    // prepare is the synchronous call. The prepared listener records size and duration, sets
    // endTrim to the duration so checkEditVideo starts with no trim change, and seeks to
    // startTrim.
    private fun setupVideo() {
        videoEdit.orientation = Utils.getOrientationVideo(videoEdit.path)
        mp = MediaPlayer()
        mp!!.setDataSource(view.video)
        mp!!.prepare()
        mp!!.setOnPreparedListener {
            it.seekTo(videoEdit.startTrim)
            videoEdit.width = it.videoWidth
            videoEdit.widthSave = it.videoWidth
            videoEdit.height = it.videoHeight
            videoEdit.heightSave = it.videoHeight
            videoEdit.duration = it.duration
            videoEdit.endTrim = videoEdit.duration
            sb_video.updateMaxWidth(videoEdit.duration)

            addVideoView(it)
            handleLoopVideo()

            thumbsVideoThread?.onStart(videoEdit.duration)
            tv_duration.text = formatTime(videoEdit.duration)
        }

        // On completion, playback loops from startTrim and the seek bar is reset to its first
        // thumbnail.
        mp?.setOnCompletionListener {
            mp?.seekTo(videoEdit.startTrim)
            mp?.start()
            sb_video.start = 0f
            sb_video.index = 0
            tv_time.text = formatTime(mp!!.currentPosition)
            sb_video.invalidate()
        }
        mp!!.start()
    }

    // Polls the player every 20 ms to move the seek bars and stop at the trim end
    private fun handleLoopVideo() {
        handleVideo = Handler()
        runnableVideo = object : Runnable {
            @SuppressLint("SetTextI18n")
            override fun run() {
                if (mp != null && mp!!.isPlaying) {
                    if (mp != null && mp!!.currentPosition >= videoEdit.endTrim) {
                        mp?.seekTo(videoEdit.startTrim)
                        mp?.pause()
                        // index is whole seconds and start is the negative pixel offset of the
                        // fraction. Example: startTrim 2500 with size 100 gives index 2 and start
                        // -50.
                        sb_video.index = videoEdit.startTrim / 1000
                        sb_video.start = (videoEdit.startTrim % 1000) / 1000F * sb_video.size * -1
                    } else {
                        // Uses the same split for the current position. Example: 3750 ms with size
                        // 100 gives index 3 and start -75.
                        val start = ((mp!!.currentPosition % 1000) / 1000F) * sb_video.size * -1
                        val index = mp!!.currentPosition / 1000
                        sb_video.start = start
                        sb_video.index = index
                    }

                    tv_time.text = formatTime(mp!!.currentPosition)
                    if (updateSeekBarVideo) {
                        sb_video.invalidate()
                    }
                }
                if (mp != null && mp!!.isPlaying && updateSeekBarEffectVideo) {
                    // Offset is measured from the trim start. Example: position 4200, startTrim
                    // 1000 and size 100 give -320.
                    val start = (mp!!.currentPosition - videoEdit.startTrim) * sb_video.size * -1 / 1000F
                    effectVideoFragment?.updatePositionSeekbarThumbs(start)
                }
                // The runnable reschedules itself, so the loop runs until release removes the
                // handler's callbacks.
                handleVideo?.postDelayed(this, 20)
            }
        }

        handleVideo?.postDelayed(runnableVideo, 20)
    }

    // post runs after fr_video is laid out, so its real width and height are read and saved as the
    // native size for getWidthHeightWithRatio. A square video gets the explicit size from
    // updateWidthHeightVideoView; any other ratio fills the parent. Tapping the video toggles play
    // and pause.
    private fun addVideoView(mp: MediaPlayer) {
        val ratioVideo = videoEdit.width.toFloat() / videoEdit.height
        fr_video.post {
            widthViewNative = fr_video.width
            heightViewNative = fr_video.height
            updateWidthHeightVideoView(ratioVideo, fr_video.width, fr_video.height)

            videoView = VideoSurfaceView(
                baseContext,
                mp,
                videoEdit,
                ratioVideo,
                videoEdit.rotate.toFloat(),
                videoEdit.orientation
            )
            videoView.ratioVideoNormal = ratioVideo
            val params: FrameLayout.LayoutParams = if (ratioVideo != 1f) {
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            } else {
                FrameLayout.LayoutParams(widthView, heightView)
            }

            params.gravity = Gravity.CENTER

            videoView.layoutParams = params

            videoView.ratioVideo = ratioVideo

            videoView.onResume()

            fr_video.addView(videoView)

            videoView.setOnClickListener {
                if (mp.isPlaying) {
                    mp.pause()
                } else {
                    mp.start()
                }
            }
        }
    }

    var heightView = 0
    var widthView = 0
    var heightViewNative = 0
    var widthViewNative = 0
    // Fits the video in the frame: a landscape video takes the full width with height = width /
    // ratio, a portrait one takes the full height with width = height * ratio, and a square one
    // uses the width for both. Example: a 1080 wide frame with ratio 1.777 gives height 607.
    fun updateWidthHeightVideoView(ratioVideo: Float, widthV: Int, heightV: Int) {
        if (ratioVideo > 1) {
            widthView = widthV
            heightView = (widthView * 1f / ratioVideo).toInt()
        } else if (ratioVideo < 1) {
            if (ratioVideo < 1.0) {
                heightView = heightV
                widthView = (heightView * ratioVideo).toInt()
            } else {
                heightView = heightV
                widthView = (heightView * ratioVideo).toInt()
            }
        } else {
            widthView = widthV
            heightView = widthView
        }
    }

    // Ratio 0f means the original aspect and returns the full native frame. Otherwise the height
    // is kept when the frame is wider than the ratio, and the width when it is not. Example:
    // native 1080x1200 (0.9) with ratio 0.5 gives 600x1200, and with ratio 1 gives 1080x1080.
    private fun getWidthHeightWithRatio(ratio: Float): Pair<Int, Int> {
        if (ratio == 0f) {
            return Pair(widthViewNative, heightViewNative)
        }

        val ratioBase = widthViewNative.toFloat() / heightViewNative

        val widthFinal: Int
        val heightFinal: Int

        if (ratioBase > ratio) {
            widthFinal = (heightViewNative * ratio).toInt()
            heightFinal = heightViewNative

        } else {
            widthFinal = widthViewNative
            heightFinal = (widthViewNative / ratio).toInt()
        }

        return Pair(widthFinal, heightFinal)

    }

    // The handler runs on the main looper. The task gets the path and a thumbnail size in pixels
    // from _25sdp, and it is started later from the prepared listener.
    private fun loadThumbsVideo() {
        thumbsVideoHandler = object : Handler(getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == ThumbVideoTask.UPDATE_THUMB_SEEK_BAR) {
                    // A message with what UPDATE_THUMB_SEEK_BAR carries a thumbnail in obj and its
                    // key in arg1. The handler uses the main looper, so these updates run on the
                    // main thread. The same map is passed to the trim and effect panels.
                    thumbsVideo.put(msg.arg1.toLong(), msg.obj as Bitmap)
                    sb_video.updateThumbBitmaps(thumbsVideo)
                }
            }
        }

        thumbsVideoThread = ThumbVideoTask(
            videoEdit.path, resources.getDimensionPixelSize(R.dimen._25sdp),
            thumbsVideoHandler!!
        )
    }

    override fun onPause() {
        super.onPause()
        mp?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    // Stops and releases the player, ends the poll loop, stops the thumbnail task and drops any
    // thumbnail messages still queued.
    private fun release() {
        mp?.let {
            it.stop()
            it.release()
        }
        mp = null
        handleVideo?.removeCallbacksAndMessages(null)
        handleVideo = null
        runnableVideo = null
        thumbsVideoThread?.onStop()
        thumbsVideoHandler?.removeCallbacksAndMessages(null)
    }

    // Pops once for each entry counted at call time; popBackStack is asynchronous, so the pops
    // take effect later on the main thread.
    private fun clearStackFragment() {
        (0 until supportFragmentManager.backStackEntryCount).forEach { _ ->
            supportFragmentManager.popBackStack()
        }
    }

    // Returns the new stored rotation, which the rotate branch uses to pick the displayed aspect.
    private fun rotationLeft(): Int {
        videoEdit.rotate -= 90

        // Kotlin % keeps the sign of the left side, so adding 360 lifts a negative remainder; a
        // result of 360 or more is brought back below 360. From 0 the stored value runs 270, 180,
        // 90, then 0.
        videoEdit.rotate = (videoEdit.rotate % 360) + 360
        if (videoEdit.rotate >= 360) {
            videoEdit.rotate -= 360
        }
        return videoEdit.rotate

    }
}
