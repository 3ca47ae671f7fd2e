/*
 * Shows a rating prompt with a later button, a rate button and five star images; each choice
 * closes the dialog before calling the matching ClickListener method.
 */
package com.movie.effect.videoeditor.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window

import com.movie.effect.videoeditor.R
import kotlinx.android.synthetic.main.dialog_rate.*

class RateDialog(context: Context, private val listener : ClickListener) : Dialog(context) {

    // Shared by the rate button and all five stars, so any star counts the same as rating, and
    // which star was tapped is not passed on.
    private val onClickRate = View.OnClickListener {
        dismiss()
        listener.onClickRate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_rate)

        // Later closes the dialog and reports a cancel rather than a rating.
        btn_later.setOnClickListener {
            dismiss()
            listener.onClickCancel()
        }

        btn_rate.setOnClickListener {
            dismiss()
            listener.onClickCancel()
        }

        btn_rate.setOnClickListener(onClickRate)

        iv_rate1.setOnClickListener(onClickRate)
        iv_rate2.setOnClickListener(onClickRate)
        iv_rate3.setOnClickListener(onClickRate)
        iv_rate4.setOnClickListener(onClickRate)
        iv_rate5.setOnClickListener(onClickRate)

    }

    interface ClickListener {
        fun onClickRate()

        fun onClickCancel()
    }
}
