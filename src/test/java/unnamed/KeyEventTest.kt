/*
 * Tests key handling by a ProjectorPlugin built from KeyResponders, a set and a
 * TextInputViewDelegate over a TextInputConnection. Each event goes to every responder, and their
 * replies are collected in `replies`. Only once all of them have answered and none has handled the
 * event is it applied to the connection's editable: typed, used to move the selection, or used for
 * the editor action. If none of these takes the key, the event is redispatched to the root view,
 * whose dispatchKeyEvent hands it back to handleEvent and records the result. The editable starts
 * as "abc" with the cursor at 3.
 */
package unnamed

import android.app.Activity
import android.text.InputType
import android.text.Selection
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

/** An input method that is taking text whenever [accepting] says so. */
@Implements(InputMethodManager::class)
class AcceptingInputMethodManager : ShadowInputMethodManager() {
    /**
     * While this shadow is configured, Robolectric runs this method in place of isAcceptingText
     * for every InputMethodManager.
     */
    @Implementation
    protected fun isAcceptingText() = accepting

    companion object {
        /**
         * Companion state outlives a test, so any test that sets it to false has to restore it, as
         * the try/finally below does.
         */
        var accepting = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AcceptingInputMethodManager::class])
class KeyEventTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val redispatched = mutableListOf<Boolean>()
    private val root = object : View(activity) {
        // The window hands a redispatched event back to the key handler, as the host's view does.
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // A false result here means the handler let the bounced event through rather than
            // sending it to the responders again.
            redispatched += plugin.handleEvent(event)
            return true
        }
    }
    private val editorActions = mutableListOf<Int>()
    /**
     * IME_ACTION_GO is the action that enter must trigger on a single-line field.
     */
    private val connection = object : TextInputConnection(root, EditorInfo().apply { imeOptions = EditorInfo.IME_ACTION_GO }) {
        override fun performEditorAction(actionCode: Int): Boolean { editorActions += actionCode; return true }
    }.apply { editable.append("abc"); Selection.setSelection(editable, 3) }
    private val replies = mutableListOf<KeyEventReply>()
    private val responder = object : KeyResponder { override fun handleEvent(event: KeyEvent, reply: KeyEventReply) { replies += reply } }
    /**
     * Registering the same responder twice makes every event produce two replies, and both of them
     * must arrive.
     */
    private var plugin: ProjectorPlugin = keyHandler(arrayOf(responder, responder))

    /**
     * Every build shares the same root and connection, so reassigning `plugin` keeps the
     * editable's state.
     */
    private fun keyHandler(responders: Array<KeyResponder>): ProjectorPlugin = ProjectorPlugin(responders, HashSet<Any?>(),
        TextInputViewDelegate(root, TextInput(activity.getSystemService(InputMethodManager::class.java)).apply { connection = this@KeyEventTest.connection }))

    /**
     * The arguments are downTime, eventTime, action, keyCode, repeat and metaState.
     */
    private fun down(keyCode: Int, meta: Int = 0) = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta)

    /** Sends [event] to every responder, which all answer [handled]. */
    private fun press(event: KeyEvent, handled: Boolean = false) {
        assertTrue(plugin.handleEvent(event))
        // The loop runs over a snapshot, so replies added while answering are not answered here
        // and are then cleared.
        replies.toList().forEach { it.reply(handled) }
        replies.clear()
    }

    /**
     * Start is the anchor, so a backward selection reads with start above end, for example 2 to 1.
     */
    private fun selection() = Selection.getSelectionStart(connection.editable) to Selection.getSelectionEnd(connection.editable)

    @Test
    fun unhandledKeyIsTypedIntoTheConnection() {
        press(down(KeyEvent.KEYCODE_X))
        assertEquals("abcx", connection.editable.toString())
        assertEquals(4 to 4, selection())
    }

    @Test
    fun typedKeyWaitsForEveryResponderAndNoneHandling() {
        assertTrue(plugin.handleEvent(down(KeyEvent.KEYCODE_X)))
        replies[0].reply(false)
        assertEquals("abc", connection.editable.toString())
        // The first "false" alone changes nothing because the second reply is still pending. Once
        // the second responder handles the event, it is never typed.
        replies[1].reply(true)
        assertEquals("abc", connection.editable.toString())
        plugin = keyHandler(arrayOf())
        // With no responders there is nothing to wait for, so "y" is typed straight away.
        assertTrue(plugin.handleEvent(down(KeyEvent.KEYCODE_Y)))
        assertEquals("abcy", connection.editable.toString())
    }

    @Test
    fun typedKeyReplacesTheSelection() {
        // The anchor is 2 and the end is 0, so "ab" is selected. Typing "z" replaces it, giving
        // "zc" with the cursor at 1.
        Selection.setSelection(connection.editable, 2, 0)
        press(down(KeyEvent.KEYCODE_Z))
        assertEquals("zc", connection.editable.toString())
        assertEquals(1 to 1, selection())
    }

    @Test
    fun arrowsMoveTheCursorAndShiftExtends() {
        press(down(KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(2 to 2, selection())
        press(down(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON))
        assertEquals(2 to 1, selection())
        // Tracing the cursor: it starts at 3 and left gives 2. Shift+left keeps the anchor at 2
        // and moves the end to 1. Down collapses to the end of the single line, 3. Shift+up keeps
        // the anchor at 3 and moves the end to 0.
        press(down(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(3 to 3, selection())
        press(down(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON))
        assertEquals(3 to 0, selection())
        assertTrue(redispatched.isEmpty())
        // At the end already, moving right does not move, so the key is redispatched.
        Selection.setSelection(connection.editable, 3)
        press(down(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(listOf(false), redispatched)
        // A character of two UTF-16 units is stepped over whole.
        connection.editable.replace(0, 3, "a\uD83D\uDE00b")
        Selection.setSelection(connection.editable, 3)
        press(down(KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(1 to 1, selection())
        press(down(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(3 to 3, selection())
    }

    @Test
    fun enterPerformsTheEditorActionOnlyOnSingleLineFields() {
        press(down(KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf(EditorInfo.IME_ACTION_GO), editorActions)
        // With the multi-line flag set, enter inserts "\n" instead of running the editor action.
        connection.editorInfo.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        press(down(KeyEvent.KEYCODE_ENTER))
        assertEquals(1, editorActions.size)
        assertEquals("abc\n", connection.editable.toString())
    }

    @Test
    fun keyNotTakenIsRedispatchedAndLetThroughOnce() {
        // Shift alone is not taken and is redispatched. X is also redispatched while the input
        // method is not accepting text. That gives two false results.
        press(down(KeyEvent.KEYCODE_SHIFT_LEFT))
        AcceptingInputMethodManager.accepting = false
        try {
            press(down(KeyEvent.KEYCODE_X))
        } finally {
            AcceptingInputMethodManager.accepting = true
        }
        assertEquals(listOf(false, false), redispatched)
        assertEquals("abc", connection.editable.toString())
        // The bounced event went on to the views, not back to the responders.
        assertTrue(replies.isEmpty())
    }
}
