package unnamed

import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo

/** The input connection of a text field: [d] its text, [e] the field's EditorInfo. */
open class ii(view: View, @JvmField val e: EditorInfo) : BaseInputConnection(view, true) {
    @JvmField
    val d: Editable = Editable.Factory.getInstance().newEditable("")

    override fun getEditable(): Editable = d

    /** Moves the cursor one whole character left or right; with [shift] the selection is extended. */
    fun d(left: Boolean, shift: Boolean): Boolean {
        val end = Selection.getSelectionEnd(d)
        if (end < 0) return false
        return moveTo(if (left) TextUtils.getOffsetBefore(d, end) else TextUtils.getOffsetAfter(d, end), shift)
    }

    /** Moves the cursor to the start ([up]) or end of the text; with [shift] the selection is extended. */
    fun e(up: Boolean, shift: Boolean): Boolean = moveTo(if (up) 0 else d.length, shift)

    private fun moveTo(target: Int, shift: Boolean): Boolean {
        val start = Selection.getSelectionStart(d)
        val end = Selection.getSelectionEnd(d)
        if (start < 0 || end < 0) return false
        val newStart = if (shift) start else target
        if (newStart == start && target == end) return false
        setSelection(newStart, target)
        return true
    }
}
