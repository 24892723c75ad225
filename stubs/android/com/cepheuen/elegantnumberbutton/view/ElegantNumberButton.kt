// Stand-in for the ElegantNumberButton library (not served here): a small working replacement, a
// counter of minus, number and plus whose child ids (stubs/res/values/ids.xml) the app looks up.
package com.cepheuen.elegantnumberbutton.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.renbetix.smartpetrotracker.R

/**
 * Counts from 0 up. Minus and plus change the number and then call the click listener.
 */
class ElegantNumberButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {
    private val subtractButton = Button(context)
    private val numberCounter = TextView(context)
    private val addButton = Button(context)
    private var listener: OnClickListener? = null

    var number: String
        get() = numberCounter.text.toString()
        set(value) {
            numberCounter.text = value
        }

    init {
        orientation = HORIZONTAL
        subtractButton.id = R.id.subtract_btn
        subtractButton.text = "-"
        numberCounter.id = R.id.number_counter
        numberCounter.gravity = Gravity.CENTER
        addButton.id = R.id.add_btn
        addButton.text = "+"
        addView(subtractButton)
        addView(numberCounter)
        addView(addButton)
        number = "0"
        subtractButton.setOnClickListener { change(-1) }
        addButton.setOnClickListener { change(1) }
    }

    private fun change(by: Int) {
        number = (number.toInt() + by).coerceAtLeast(0).toString()
        listener?.onClick(this)
    }

    /**
     * Called after each minus or plus, not on taps elsewhere.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        listener = l
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        subtractButton.isEnabled = enabled
        numberCounter.isEnabled = enabled
        addButton.isEnabled = enabled
    }
}
