/*
 * Covers three separate ProjectorPlugin builds. The first routes window layout changes to
 * per-activity listeners. The second filters a flow by a key selector and a comparator. The third
 * passes semantics actions to FlutterJNI, which logs each one with Log.i under the "FlutterJNI"
 * tag so that ShadowLog can read it back. The layout test checks that a layout equal to the last
 * one sent to an activity is not sent again, and that listeners of other activities hear nothing.
 */
package unnamed

import android.app.Activity
import android.graphics.Rect
import io.flutter.embedding.engine.FlutterJNI
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LayoutFlowSemanticsTest {

    @Test
    fun layoutChangesReachOnlyTheirActivityAndOnlyWhenChanged() {
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        val heard = mutableListOf<Pair<Activity, WindowLayoutInfo>>()
        val listeners = LayoutListenerRegistry()
        val firstListener = LayoutChangeListener(first) { heard += first to it }
        listeners.listeners += firstListener
        listeners.listeners += LayoutChangeListener(second) { heard += second to it }
        // Each activity's layouts are compared by equality, not identity.
        val layouts = ProjectorPlugin(WindowLayoutBackend(listeners), ReentrantLock(), WeakHashMap<Activity, WindowLayoutInfo>())

        val hinge = WindowLayoutInfo(listOf(Rect(0, 0, 10, 100)))
        layouts.onWindowLayoutChanged(first, hinge)
        // This layout is built separately but is equal to hinge, so it is dropped and `heard`
        // keeps a single entry.
        layouts.onWindowLayoutChanged(first, WindowLayoutInfo(listOf(Rect(0, 0, 10, 100))))
        assertEquals(listOf(first to hinge), heard)
        // Because the duplicate was dropped, the listener still holds the first instance.
        assertSame(hinge, firstListener.lastLayout)
        layouts.onWindowLayoutChanged(first, WindowLayoutInfo(emptyList()))
        // The second activity has no previous layout, so hinge is delivered to it even though the
        // first activity already has it.
        layouts.onWindowLayoutChanged(second, hinge)
        assertEquals(listOf(first to hinge, first to WindowLayoutInfo(emptyList()), second to hinge), heard)
    }

    @Test
    fun flowPassesOnlyValuesWhoseKeyChanged() {
        val upstream = flowOf("a", "A", "b", "B", "a")
        // The key is the lowercased string, compared with ==. Tracing the inputs: "a" is emitted,
        // "A" gives key "a" again and is dropped, "b" is emitted, "B" is dropped, and "a" differs
        // from the last key "b" so it is emitted.
        val distinct = ProjectorPlugin(upstream, { it: Any? -> (it as String).lowercase() }, { old: Any?, new: Any? -> old == new })
        assertEquals(listOf("a", "b", "a"), runBlocking { distinct.toList() })
    }

    @Test
    fun semanticsActionsReachTheEngine() {
        val semantics = ProjectorPlugin(null, FlutterJNI(), null)
        semantics.dispatchSemanticsAction(3, SemanticsAction.TAP)
        semantics.dispatchSemanticsActionWithArgs(4, SemanticsAction.SCROLL_UP, "page")
        // The two overloads log without and with the args value.
        assertEquals(listOf("dispatchSemanticsAction(3, TAP)", "dispatchSemanticsAction(4, SCROLL_UP, page)"),
            ShadowLog.getLogsForTag("FlutterJNI").map { it.msg })
    }
}
