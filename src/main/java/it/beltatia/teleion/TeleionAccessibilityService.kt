package it.beltatia.teleion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The app's accessibility service: through it a host applies the viewer's remote input. Pointer
 * taps and drags become gestures, the wheel a scroll, and text, Backspace and Enter go into the
 * focused field. Coordinates arrive normalized (0..1) to the shared display.
 */
class TeleionAccessibilityService : AccessibilityService() {
    private var dragPath: Path? = null
    private var dragStartMs = 0L

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    private fun px(x: Double, y: Double): Pair<Float, Float> {
        val metrics = resources.displayMetrics
        return (x * (metrics.widthPixels - 1)).toFloat() to (y * (metrics.heightPixels - 1)).toFloat()
    }

    private fun dispatch(path: Path, durationMs: Long) {
        dispatchGesture(GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, durationMs.coerceAtLeast(1))).build(), null, null)
    }

    private fun pointPath(x: Double, y: Double) = Path().apply { val (px, py) = px(x, y); moveTo(px, py) }

    fun tap(x: Double, y: Double) = dispatch(pointPath(x, y), TAP_MS)

    /** A right click on Android is a long press. */
    fun longPress(x: Double, y: Double) = dispatch(pointPath(x, y), LONG_PRESS_MS)

    fun pointerDown(x: Double, y: Double) {
        dragPath = pointPath(x, y)
        dragStartMs = System.currentTimeMillis()
    }

    fun pointerMove(x: Double, y: Double) {
        val (px, py) = px(x, y)
        dragPath?.lineTo(px, py)
    }

    fun pointerUp(x: Double, y: Double) {
        val path = dragPath ?: return
        pointerMove(x, y)
        dragPath = null
        dispatch(path, System.currentTimeMillis() - dragStartMs)
    }

    /** One wheel notch (120) scrolls a fifth of the screen; positive scrolls up. */
    fun scroll(delta: Int) {
        val height = resources.displayMetrics.heightPixels
        val distance = height / 5f * delta / 120f
        val (cx, cy) = px(0.5, 0.5)
        val path = Path().apply {
            moveTo(cx, (cy - distance / 2).coerceIn(0f, height - 1f))
            lineTo(cx, (cy + distance / 2).coerceIn(0f, height - 1f))
        }
        dispatch(path, SCROLL_MS)
    }

    private fun focusedField(): AccessibilityNodeInfo? {
        val root = rootInActiveWindow ?: return null
        runCatching { root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }.getOrNull()?.let { return it }
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (node.isFocused && node.isEditable) return node
            for (i in 0 until node.childCount) node.getChild(i)?.let(queue::addLast)
        }
        return null
    }

    private fun setText(node: AccessibilityNodeInfo, text: String) {
        node.performAction(
            AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) },
        )
    }

    fun typeText(text: String) {
        val node = focusedField() ?: return
        setText(node, node.text?.toString().orEmpty() + text)
    }

    /** Backspace and Enter reach the focused field; other keys have no Android equivalent. */
    fun key(vk: Int) {
        val node = focusedField() ?: return
        when (vk) {
            VK_BACKSPACE -> setText(node, node.text?.toString().orEmpty().dropLast(1))
            VK_ENTER -> node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        }
    }

    companion object {
        @Volatile
        var instance: TeleionAccessibilityService? = null
            private set

        private const val TAP_MS = 50L
        private const val LONG_PRESS_MS = 700L
        private const val SCROLL_MS = 250L
        private const val VK_BACKSPACE = 8
        private const val VK_ENTER = 13
    }
}
