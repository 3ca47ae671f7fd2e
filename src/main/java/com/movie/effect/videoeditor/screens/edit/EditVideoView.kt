/*
 * Nests the callback contracts for editing a video: View exposes the video as a String, and each
 * tool interface (trim, ratio, filter, effect) pairs live-change calls with a commit call and a
 * cancel call. TrimView's cancel receives the start and end trim values, and the effect list may
 * be null.
 */
package com.movie.effect.videoeditor.screens.edit

import com.movie.effect.videoeditor.data.model.EffectEdit

interface EditVideoView {
    interface View {
        val video: String
    }

    interface TrimView {
        fun updateTimeTrimVideo(time: Int, isEnd: Boolean)
        fun saveTimeTrimVideo()
        fun cancelTimeTrimVideo(startTrim: Int, endTrim: Int)
    }

    interface RatioView {
        fun changeRatio(ratio: Float)
        fun applyRatio()
        fun cancelRatio()
    }

    interface FilterView {
        fun onChangeFilter(resFilter: Int)
        fun onApply()
        fun onCancel()
    }

    interface EffectView {
        fun startAddEffect(resEffect: Int, color: Int)
        val effects: ArrayList<EffectEdit>?
        fun endAddEffect()
        fun undoEffect()
        fun applyEffect()
        fun cancelEffect()
    }
}
