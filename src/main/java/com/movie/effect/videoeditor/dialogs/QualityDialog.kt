/*
 * Shows a borderless, untitled dialog offering three output sizes and reports the chosen one to
 * the caller through ClickListener.
 */
package com.movie.effect.videoeditor.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import com.movie.effect.videoeditor.R
import kotlinx.android.synthetic.main.dialog_quality.*

class QualityDialog(context: Context, private val listener : ClickListener) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_quality)

        // These handlers do not dismiss the dialog; a tap only passes 480, 640 or 720 to quality.
        tv_480p.setOnClickListener {
            listener.quality(480)
        }

        tv_640p.setOnClickListener {
            listener.quality(640)
        }

        tv_720p.setOnClickListener {
            listener.quality(720)
        }
    }

    interface ClickListener {
        fun quality(width : Int)
    }
}
