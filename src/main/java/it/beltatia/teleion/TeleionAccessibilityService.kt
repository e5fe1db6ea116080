package it.beltatia.teleion

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/** The app's accessibility service: through it a host applies the viewer's remote input. */
class TeleionAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit
}
