// Stand-in for Fotoapparat's preview view (see io.fotoapparat.Fotoapparat): a plain View whose size is
// the picture's size.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
