package unnamed

import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo

/** The input connection of a text field: its [editable] text, and the field's [editorInfo]. */
open class TextInputConnection(view: View, @JvmField val editorInfo: EditorInfo) : BaseInputConnection(view, true) {
    @JvmField
    val editable: Editable = Editable.Factory.getInstance().newEditable("")

    override fun getEditable(): Editable = editable

    /** Moves the cursor one whole character left or right; with [shift] the selection is extended. */
    fun moveHorizontally(left: Boolean, shift: Boolean): Boolean =
        moveTo(shift) { end -> if (left) TextUtils.getOffsetBefore(editable, end) else TextUtils.getOffsetAfter(editable, end) }

    /** Moves the cursor to the start ([up]) or end of the text; with [shift] the selection is extended. */
    fun moveVertically(up: Boolean, shift: Boolean): Boolean = moveTo(shift) { if (up) 0 else editable.length }

    /** Moves the selection's end to [target] of its current end; false when there is no selection or nothing moves. */
    private inline fun moveTo(shift: Boolean, target: (end: Int) -> Int): Boolean {
        val start = Selection.getSelectionStart(editable)
        val end = Selection.getSelectionEnd(editable)
        if (start < 0 || end < 0) return false
        val to = target(end)
        val newStart = if (shift) start else to
        if (newStart == start && to == end) return false
        setSelection(newStart, to)
        return true
    }
}
