// Stand-in for the MaterialTextField library (not served here): a small working replacement, a row
// of an icon and the EditText given in the layout, which stays visible and usable.
package com.github.florent37.materialtextfield

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

class MaterialTextField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        LinearLayout(context, attrs) {
    /**
     * Sits before the layout's children, which are added after it.
     */
    val image = ImageView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(image, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows the EditText child.
     */
    fun expand() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is EditText) child.visibility = VISIBLE
        }
    }
}
