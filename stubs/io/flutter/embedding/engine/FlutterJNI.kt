// Stand-in for the Flutter engine's JNI bridge: the engine is not part of this project, so this
// only logs the semantics actions that reach it.
package io.flutter.embedding.engine

import android.util.Log
import unnamed.SemanticsAction

class FlutterJNI {

    fun dispatchSemanticsAction(virtualViewId: Int, action: SemanticsAction) {
        Log.i(TAG, "dispatchSemanticsAction($virtualViewId, $action)")
    }

    fun dispatchSemanticsAction(virtualViewId: Int, action: SemanticsAction, args: Any?) {
        Log.i(TAG, "dispatchSemanticsAction($virtualViewId, $action, $args)")
    }

    private companion object {
        const val TAG = "FlutterJNI"
    }
}
