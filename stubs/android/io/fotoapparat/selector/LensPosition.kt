// Stand-in for Fotoapparat's lens selectors (see io.fotoapparat.Fotoapparat): the stand-in camera has
// one lens, so the choice is only named.
package io.fotoapparat.selector

enum class LensPosition {
    Front
}

fun front() = LensPosition.Front
