/*
 * Shows a row of aspect-ratio buttons for the video editor and passes the user's choice to an
 * EditVideoView.RatioView. The host sets ratioView through newInstance and may set ratioTemp
 * before the view is built. onViewCreated copies ratioTemp into ratio and highlights the matching
 * button. Each ratio tap resets every button to its plain icon and highlights the tapped one. It
 * calls changeRatio only when the value differs from the current ratio. Apply and cancel go
 * straight to the view.
 */
package com.movie.effect.videoeditor.screens.edit.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.screens.edit.EditVideoView

class RatioFragment : Fragment() {
    /**
     * Currently selected ratio as width over height. ORIGINAL is 0, a marker rather than a real
     * width-to-height quotient.
     */
    private var ratio = ORIGINAL
    private var ratioView: EditVideoView.RatioView? = null
    /**
     * Ratio to highlight when the view is next built. It is read only in onViewCreated, so setting
     * it later does not change the buttons until the view is created again.
     */
    var ratioTemp:Float  = RATIO1_1

    companion object {
        private const val ORIGINAL = 0f
        /**
         * Values are width divided by height, so 16 / 9f is about 1.778. The float literal forces
         * float division, since 16 / 9 in Int would give 1.
         */
        private const val RATIO16_9 = 16 / 9f
        private const val RATIO4_3 = 4 / 3f
        private const val RATIO3_2 = 3 / 2f
        private const val RATIO1_1 = 1f

        @JvmStatic
        fun newInstance(ratio: Float, view: EditVideoView.RatioView): RatioFragment {
            val fragment = RatioFragment()
            fragment.ratioView = view
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ratio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ImageView>(R.id.iv_apply).setOnClickListener {

            ratioView?.applyRatio()

        }

        view.findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            ratioView?.cancelRatio()
        }

        view.findViewById<ImageView>(R.id.iv_ratio_original).setOnClickListener(onClick)
        view.findViewById<ImageView>(R.id.iv_ratio_16_9).setOnClickListener(onClick)
        view.findViewById<ImageView>(R.id.iv_ratio_4_3).setOnClickListener(onClick)
        view.findViewById<ImageView>(R.id.iv_ratio_3_2).setOnClickListener(onClick)
        view.findViewById<ImageView>(R.id.iv_ratio_1_1).setOnClickListener(onClick)

        // Syncs ratio with the starting value before highlighting. The first tap on the
        // already-selected button then counts as unchanged and does not call changeRatio.
        ratio = ratioTemp
        // Matching is exact float equality against the companion constants. A value that is none
        // of them, such as 1.5000001f, leaves every button unhighlighted.
        if (ratio == ORIGINAL) {
            view.findViewById<ImageView>(R.id.iv_ratio_original)
                .setImageResource(R.drawable.ic_ratio_original_click)
        } else if (ratio == RATIO1_1) {
            view.findViewById<ImageView>(R.id.iv_ratio_1_1).setImageResource(R.drawable.ic_ratio_1_1_click)
        } else if (ratio == RATIO3_2) {
            view.findViewById<ImageView>(R.id.iv_ratio_3_2).setImageResource(R.drawable.ic_ratio_3_2_click)
        } else if (ratio == RATIO4_3) {
            view.findViewById<ImageView>(R.id.iv_ratio_4_3).setImageResource(R.drawable.ic_ratio_4_3_click)
        } else if (ratio == RATIO16_9) {
            view.findViewById<ImageView>(R.id.iv_ratio_16_9)
                .setImageResource(R.drawable.ic_ratio_16_9_click)
        }

    }

    /**
     * Restores all five buttons to their unselected icons. It uses requireView, so it may only run
     * while the fragment's view exists, as it does from the click listener.
     */
    private fun resetRatio() {
        requireView().findViewById<ImageView>(R.id.iv_ratio_original)
            .setImageResource(R.drawable.ic_original)
        requireView().findViewById<ImageView>(R.id.iv_ratio_1_1)
            .setImageResource(R.drawable.ic_ratio1_1)
        requireView().findViewById<ImageView>(R.id.iv_ratio_3_2)
            .setImageResource(R.drawable.ic_ratio3_2)
        requireView().findViewById<ImageView>(R.id.iv_ratio_4_3)
            .setImageResource(R.drawable.ic_ratio4_3)
        requireView().findViewById<ImageView>(R.id.iv_ratio_16_9)
            .setImageResource(R.drawable.ic_ratio16_9)
    }

    /**
     * Shared by the five ratio buttons. It picks the branch by comparing the clicked view's id
     * with each button's id.
     */
    private val onClick = View.OnClickListener {
        // Reset before highlighting, so only the tapped button stays highlighted.
        resetRatio()
        when (it.id) {
            requireView().findViewById<ImageView>(R.id.iv_ratio_original).id -> {
                requireView().findViewById<ImageView>(R.id.iv_ratio_original)
                    .setImageResource(R.drawable.ic_ratio_original_click)
                // The highlight is set even when the ratio is unchanged. The early return only
                // skips notifying the view, so tapping 1:1 twice calls changeRatio once.
                if (ratio == ORIGINAL) return@OnClickListener
                ratio = ORIGINAL

                ratioView?.changeRatio(ratio)
            }
            requireView().findViewById<ImageView>(R.id.iv_ratio_1_1).id -> {
                requireView().findViewById<ImageView>(R.id.iv_ratio_1_1)
                    .setImageResource(R.drawable.ic_ratio_1_1_click)
                if (ratio == RATIO1_1) return@OnClickListener
                ratio = RATIO1_1

                ratioView?.changeRatio(ratio)
            }
            requireView().findViewById<ImageView>(R.id.iv_ratio_3_2).id -> {
                requireView().findViewById<ImageView>(R.id.iv_ratio_3_2)
                    .setImageResource(R.drawable.ic_ratio_3_2_click)
                if (ratio == RATIO3_2) return@OnClickListener

                ratio = RATIO3_2
                ratioView?.changeRatio(ratio)

            }
            requireView().findViewById<ImageView>(R.id.iv_ratio_4_3).id -> {
                requireView().findViewById<ImageView>(R.id.iv_ratio_4_3)
                    .setImageResource(R.drawable.ic_ratio_4_3_click)
                if (ratio == RATIO4_3) return@OnClickListener
                ratio = RATIO4_3
                ratioView?.changeRatio(ratio)
            }
            requireView().findViewById<ImageView>(R.id.iv_ratio_16_9).id -> {
                requireView().findViewById<ImageView>(R.id.iv_ratio_16_9)
                    .setImageResource(R.drawable.ic_ratio_16_9_click)
                if (ratio == RATIO16_9) return@OnClickListener
                ratio = RATIO16_9
                ratioView?.changeRatio(ratio)

            }
        }
    }

}
