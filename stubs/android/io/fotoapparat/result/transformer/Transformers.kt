// Stand-in for Fotoapparat's size transformers (see io.fotoapparat.Fotoapparat).
package io.fotoapparat.result.transformer

import android.util.Size

fun scaled(scaleFactor: Float): (Size) -> Size =
        { Size((it.width * scaleFactor).toInt(), (it.height * scaleFactor).toInt()) }
