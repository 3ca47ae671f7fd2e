/*
 * Runs the effect panel: a horizontal list of effects, a seek bar that shows video thumbnails and
 * effect ranges, and apply, cancel and undo controls, all of which pass their actions to the
 * EffectView given to newInstance. A long press on an item calls startAddEffect and sets isTouch.
 * The effect is then ended by endAddEffect, either from the adapter's onEndLongClick or from an
 * ACTION_UP seen by the list's touch listener, and isTouch lets only the first of these end it.
 * Use newInstance to create the fragment, because onViewCreated reads the lateinit thumbs. The
 * host sends data back through setListEffectCurrent, updatePositionSeekbarThumbs and
 * updateSeekBarEffect.
 */
package com.movie.effect.videoeditor.screens.edit.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectEdit
import com.movie.effect.videoeditor.screens.edit.EditVideoView
import com.movie.effect.videoeditor.screens.edit.adapters.EffectAdapter
import com.movie.effect.videoeditor.utils.InitData
import com.movie.effect.videoeditor.utils.SpaceItemDecoration
import com.movie.effect.videoeditor.widgets.SeekBarEffectVideo
import kotlin.jvm.JvmStatic

class EffectFragment : Fragment() {
    /**
     * This property shadows Fragment's view, so inside this class this.view means the EffectView
     * callback, and requireView() gives the inflated layout root.
     */
    private var view: EditVideoView.EffectView? = null
    private lateinit var thumbs: LongSparseArray<Bitmap>
    /**
     * Holds copies of the current effects, which are given to the seek bar when the view is
     * created; it is set through setListEffectCurrent.
     */
    var effectsTemp: ArrayList<EffectEdit>? = null

    private var adapter: EffectAdapter? = null

    companion object {
        @JvmStatic
        fun newInstance(
            thumbs: LongSparseArray<Bitmap>,
            view: EditVideoView.EffectView
        ): EffectFragment {
            return EffectFragment().apply {
                this@apply.thumbs = thumbs
                this@apply.view = view
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_effect,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupList()
        requireView().findViewById<ImageView>(R.id.iv_apply).setOnClickListener {
            this.view?.applyEffect()
        }
        requireView().findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            this.view?.cancelEffect()
        }
        requireView().findViewById<View>(R.id.vv_guide).setOnClickListener {
            this.view?.undoEffect()
        }

        // Passes the whole thumbnail range; with an empty thumbs array the end index passed is -1.
        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .updateThumbBitmaps(thumbs, 0, thumbs.size() - 1)

        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .updateEffects(effectsTemp)

        // Finishes the effect being added when the finger is lifted during a long press
        requireView().findViewById<RecyclerView>(R.id.rc_effect).addOnItemTouchListener(object :
            RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Only watches the event and always returns false, so the list still scrolls and
                // handles item touches normally.
                if (e.action == MotionEvent.ACTION_UP && isTouch) {
                    isTouch = false
                    this@EffectFragment.view?.endAddEffect()
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })
    }

    /**
     * True from startAddEffect until the first end event, so the adapter callback and the touch
     * listener together call endAddEffect only once.
     */
    private var isTouch = false

    private fun setupList() {
        requireView().findViewById<RecyclerView>(R.id.rc_effect).apply {
            layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.rc_effect).apply {
            addItemDecoration(
                SpaceItemDecoration(
                    0,
                    0,
                    this@EffectFragment.resources.getDimensionPixelSize(R.dimen._10sdp),
                    0
                )
            )
        }

        adapter = EffectAdapter(requireContext(), object : EffectAdapter.OnClickEffect {
            override fun showToastGuide() {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.guide_apply_effect),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onStartLongClick(res: Int, color: Int) {
                isTouch = true
                this@EffectFragment.view?.startAddEffect(res, color)
            }

            override fun onEndLongClick(res: Int) {
                // The touch listener may already have ended this press; without this check
                // endAddEffect would run twice.
                if (!isTouch) return
                isTouch = false
                this@EffectFragment.view?.endAddEffect()
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rc_effect).adapter = adapter
        adapter?.setListVideos(InitData.initEffects(requireContext().resources))
    }

    /**
     * Clears the old list, then fills it with new EffectEdit copies, so later changes to the
     * caller's objects do not reach effectsTemp. For example, with 3 stored and 2 passed in, it
     * ends holding copies of the 2; passing null drops the list.
     */
    fun setListEffectCurrent(effects: ArrayList<EffectEdit>?) {
        effectsTemp?.clear()
        if (effects == null) {
            effectsTemp = null
            return
        }
        if (effectsTemp == null) {
            effectsTemp = ArrayList()
        }
        effects.forEach {
            effectsTemp?.add(EffectEdit(it.res, it.color, it.timeStart, it.timeEnd))
        }
    }

    /**
     * Sets the seek bar's start marker to pos and redraws it; requireView() throws if the view is
     * not created or is already destroyed.
     */
    fun updatePositionSeekbarThumbs(pos: Float) {
        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .start = pos
        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .invalidate()
    }

    /**
     * Unlike setListEffectCurrent, this hands the caller's list straight to the seek bar without
     * copying it.
     */
    fun updateSeekBarEffect(effects: ArrayList<EffectEdit>?) {
        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .effects = effects
        requireView().findViewById<SeekBarEffectVideo>(R.id.sb_effect)
            .invalidate()
    }
}
