/*
 * Zero-argument action that focuses the live IME target and then shows the software keyboard when
 * a controller exists.
 */
package it.beltatia.teleion.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ActiveRemoteSessionImeFocusAction(
    private val liveImeFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        try {
            liveImeFocusRequester.requestFocus()
            // Skipped if requestFocus throws, because both calls share one try block.
            keyboardController?.show()
        } catch (_: Exception) {
            // Failures to focus or show the keyboard are ignored.
        }
    }
}
