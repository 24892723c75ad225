// Stand-in for Fotoapparat's preview scale types (see io.fotoapparat.Fotoapparat); the stand-in's
// picture always fills the view.
package io.fotoapparat.parameter

enum class ScaleType {
    CenterCrop
}
