package unnamed

/** Accessibility actions that reach the engine, each with its value there. */
enum class SemanticsAction(@JvmField val value: Int) {
    TAP(1),
    LONG_PRESS(1 shl 1),
    SCROLL_LEFT(1 shl 2),
    SCROLL_RIGHT(1 shl 3),
    SCROLL_UP(1 shl 4),
    SCROLL_DOWN(1 shl 5),
    INCREASE(1 shl 6),
    DECREASE(1 shl 7),
}
