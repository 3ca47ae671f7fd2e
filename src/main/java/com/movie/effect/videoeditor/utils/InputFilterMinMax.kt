package com.movie.effect.videoeditor.utils

import android.text.InputFilter
import android.text.Spanned
import com.movie.effect.videoeditor.dialogs.TimeDialog

/**
 * Refuses an edit whose resulting number falls outside min..max, and tells the listener. Text that
 * is not yet a number, such as an empty field or a lone dot, is let through.
 */
class InputFilterMinMax(private val min: Float, private val max: Float,
                        private val listener: TimeDialog.EditTextListener) : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned,
                        dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.substring(start, end) + dest.substring(dend)
        val value = result.toFloatOrNull() ?: return null
        if (value in min..max) return null
        listener.showMessageMaxValue()
        return ""
    }
}
