/*
 * Lets the user pick a start and end time for trimming a video, either by dragging a
 * SeekBarTrimVideo or by typing values into a TimeDialog. startTrim and endTrim hold the last
 * applied range in milliseconds, given through newInstance. startTrimTemp and endTrimTemp track
 * the range being edited. Both input paths update the temp values, refresh the start, end and
 * length labels, and report each change to the TrimView through updateTimeTrimVideo. Apply asks
 * the view to save and copies the temp range into the applied one; cancel hands the applied range
 * back to the view.
 */
package com.movie.effect.videoeditor.screens.edit.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.dialogs.TimeDialog
import com.movie.effect.videoeditor.screens.edit.EditVideoView
import com.movie.effect.videoeditor.utils.formatTime
import com.movie.effect.videoeditor.widgets.SeekBarTrimVideo

class TrimFragment : Fragment() {
    /**
     * Applied end, video length and applied start, all in milliseconds. newInstance sets them
     * before the view is created.
     */
    private var endTrim = 0
    private var duration = 0
    private var startTrim = 0
    /**
     * Working copies changed by the seek bar and the dialog. They reach startTrim and endTrim only
     * when apply is tapped.
     */
    private var startTrimTemp = 0
    private var endTrimTemp = 0
    /**
     * Frame bitmaps keyed by long. setThumbs is skipped when this is null.
     */
    private var thumbs: LongSparseArray<Bitmap>? = null
    /**
     * Created in onViewCreated. onClickEditTime uses it, and it can only fire from views that are
     * wired up after this is set.
     */
    private lateinit var timeDialog: TimeDialog
    private var trimView: EditVideoView.TrimView? = null

    companion object {
        @JvmStatic
        fun newInstance(
            thumbs: LongSparseArray<Bitmap>,
            startTrim: Int, endTrim: Int, duration: Int,
            view: EditVideoView.TrimView
        ): TrimFragment {
            val fragment = TrimFragment()
            fragment.thumbs = thumbs
            fragment.startTrim = startTrim
            fragment.endTrim = endTrim
            fragment.duration = duration
            fragment.trimView = view

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trim, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The dialog reports seconds as a float, and value * 1000 turns that into milliseconds, so
        // 12.5 becomes 12500. The seek bar setters receive the value in seconds unchanged.
        timeDialog = TimeDialog(requireActivity(), object : TimeDialog.ClickListener {
            override fun onClickChange(value: Float, isEnd: Boolean) {
                val valueToMillis = (value * 1000).toInt()
                if (isEnd) {
                    endTrimTemp = valueToMillis
                    requireView().findViewById<TextView>(R.id.tv_end)
                        .setText(formatTime(endTrimTemp))
                    requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim).setTimeEnd(value)
                } else {
                    startTrimTemp = valueToMillis
                    requireView().findViewById<TextView>(R.id.tv_start)
                        .setText(formatTime(startTrimTemp))
                    requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim).setTimeStart(value)

                }
                // The length label is recomputed from both temp values whichever side changed. For
                // example, 3000 to 15500 shows formatTime(12500).
                requireView().findViewById<TextView>(R.id.tv_time)
                    .setText(formatTime(endTrimTemp - startTrimTemp))
                trimView?.updateTimeTrimVideo(valueToMillis, isEnd)
            }

        })
        if (thumbs != null) {
            requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim).setThumbs(
                thumbs!!
            )
        }
        // Temp values start from the applied range, so editing begins where the last apply left
        // off.
        endTrimTemp = endTrim
        startTrimTemp = startTrim
        // When the end equals the full duration, the seek bar end is set one second earlier:
        // endTrim 60000 gives 59f. The end label still shows the unreduced endTrimTemp.
        if (endTrimTemp == this.duration) {
            requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim)
                .setTimeEnd(endTrim / 1000f - 1)

        } else {
            requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim)
                .setTimeEnd(endTrim / 1000f)
        }

        requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim)
            .setTimeStart(startTrim / 1000f)
        requireView().findViewById<TextView>(R.id.tv_end).setText(formatTime(endTrimTemp))
        requireView().findViewById<TextView>(R.id.tv_start).setText(formatTime(startTrimTemp))
        // Uses the applied values, which equal the temp values at this point.
        requireView().findViewById<TextView>(R.id.tv_time)
            .setText(formatTime(endTrim - startTrim))

        requireView().findViewById<SeekBarTrimVideo>(R.id.sb_trim)
            .listener = seekBarTrimVideoListener

        requireView().findViewById<ImageView>(R.id.iv_apply).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Saves on the view first, then commits the temp range, so a later cancel passes
                // this range back.
                trimView?.saveTimeTrimVideo()
                startTrim = startTrimTemp
                endTrim = endTrimTemp
            }

        })

        requireView().findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the last applied range to the view. The temp values and labels here are
                // left as they were edited.
                trimView?.cancelTimeTrimVideo(startTrim, endTrim)
            }

        })

        requireView().findViewById<TextView>(R.id.tv_end).setOnClickListener(onClickEditTime)
        requireView().findViewById<ImageView>(R.id.iv_edit_time_end)
            .setOnClickListener(onClickEditTime)
        requireView().findViewById<TextView>(R.id.tv_start).setOnClickListener(onClickEditTime)
        requireView().findViewById<ImageView>(R.id.iv_edit_time_start)
            .setOnClickListener(onClickEditTime)

    }

    private val onClickEditTime = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.iv_edit_time_end, R.id.tv_end -> {
                    // Passes the current end, start plus five seconds and the duration, all in
                    // seconds, with isEnd true. For example, start 2000, end 30000 and duration
                    // 60000 give 30, 7 and 60.
                    timeDialog.updateMaxMin(
                        endTrimTemp / 1000f,
                        (startTrimTemp + 5000) / 1000f, duration / 1000f, true
                    )
                    timeDialog.show()
                }
                R.id.iv_edit_time_start, R.id.tv_start -> {
                    // Passes the current start, 0 and end minus five seconds. For example, start
                    // 2000 and end 30000 give 2, 0 and 25.
                    timeDialog.updateMaxMin(
                        startTrimTemp / 1000f,
                        0f, (endTrimTemp - 5000) / 1000f, false
                    )
                    timeDialog.show()
                }
            }
        }

    }

    private val seekBarTrimVideoListener = object : SeekBarTrimVideo.SeekBarListener {
        // The seek bar time is treated as milliseconds and truncated to Int. The dialog path
        // instead converts from seconds.
        override fun updateTime(time: Float, isEnd: Boolean) {
            if (isEnd) {
                endTrimTemp = time.toInt()
                requireView().findViewById<TextView>(R.id.tv_end)
                    .setText(formatTime(endTrimTemp))
            } else {
                startTrimTemp = time.toInt()
                requireView().findViewById<TextView>(R.id.tv_start)
                    .setText(formatTime(startTrimTemp))
            }
            requireView().findViewById<TextView>(R.id.tv_time)
                .setText(formatTime(endTrimTemp - startTrimTemp))

            trimView?.updateTimeTrimVideo(time.toInt(), isEnd)
        }

        override fun updateThumbTrimVideo(start: Int, end: Int) {

        }

    }
}
