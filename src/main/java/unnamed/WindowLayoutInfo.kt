package unnamed

import android.graphics.Rect

/** A window layout: the bounds of its display features. Two layouts are equal when their features are. */
data class WindowLayoutInfo(@JvmField val displayFeatures: List<Rect>)
