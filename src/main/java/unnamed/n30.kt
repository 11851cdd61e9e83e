package unnamed

import android.graphics.Rect

/** A window layout: the bounds of its display features. Two layouts are equal when their features are. */
data class n30(@JvmField val a: List<Rect>)
