/*
 * Lets the user type a new start or end time within a range the caller supplies, and returns it
 * through ClickListener on the change button. updateMaxMin must run before the dialog starts,
 * because onStart copies current into the field. A TextWatcher then keeps value in step with the
 * text, and listenerEditText shows the allowed range as a toast.
 */
package com.movie.effect.videoeditor.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.utils.InputFilterMinMax
import kotlinx.android.synthetic.main.dialog_time.*

class TimeDialog(context: Context, private val listener: ClickListener) : Dialog(context) {


    private var current : Float = 0.0f

    private var min = 0.0f
    private var max = 0.0f

    private var value = 0.0f

    // Marks an end-time edit; it enables the lower clamp in afterTextChanged and is echoed back in
    // onClickChange.
    private var isEnd = false

    private val listenerEditText = object : EditTextListener {
        override fun showMessageMaxValue() {
            Toast.makeText(context, "${context.getString(R.string.value_range)} $min ... $max", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_time)

        btn_change.setOnClickListener {
            dismiss()
            listener.onClickChange(value, isEnd)
        }

        ed_time.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                // Text that is not a number, including an empty field, parses as 0. With min 2.5
                // and isEnd set, typing 1 or clearing the field leaves value at 2.5, while a start
                // time would stay 0.
                val v = try {
                    text.toString().toFloat()
                } catch (ex : Exception) {
                    0.0f
                }
                if((v == 0f || v<min) && isEnd) { // an empty or too small end time falls back to the minimum
                    value = min
                }else{
                    value = v
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
    }

    override fun onStart() {
        super.onStart()
        // setText fires the TextWatcher added in onCreate, so value starts out equal to current,
        // or equal to min for an end time below it.
        ed_time.setText(current.toString(), TextView.BufferType.EDITABLE)
        ed_time.filters = arrayOf<InputFilter>(
            InputFilterMinMax(
                0f,
                max,
                listenerEditText
            )
        )
    }

    fun updateMaxMin(current : Float , min : Float, max : Float, isEnd : Boolean){
        this.current = current
        this.max = max
        this.min = min
        this.isEnd = isEnd
    }

    interface ClickListener {
        fun onClickChange(value : Float, isEnd : Boolean)
    }

    interface EditTextListener {
        fun showMessageMaxValue()
    }
}
