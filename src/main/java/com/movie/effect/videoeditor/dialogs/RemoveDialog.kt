/*
 * Asks the user to confirm a removal in a borderless, untitled dialog and reports the answer as
 * onRemove or onCancel on the OnClickDialog listener.
 */
package com.movie.effect.videoeditor.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window

import com.movie.effect.videoeditor.R
import kotlinx.android.synthetic.main.dialog_remove.*

class RemoveDialog(context: Context, private val listener: OnClickDialog) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Must run before setContentView, since Android rejects feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_remove)

        // Only these buttons reach the listener; closing the dialog with the back key calls
        // neither method.
        btn_cancel.setOnClickListener {
            dismiss()
            listener.onCancel()
        }

        // Both buttons reach the listener only after the dialog has closed.
        btn_remove.setOnClickListener {
            dismiss()
            listener.onRemove()
        }
    }

    interface OnClickDialog {
        fun onRemove()

        fun onCancel()
    }
}
