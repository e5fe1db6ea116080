package it.beltatia.teleion.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Requests focus for [focusRequester] and shows the software keyboard.
 */
internal val RequestLiveImeFocus: (FocusRequester, SoftwareKeyboardController?) -> () -> Unit = { focusRequester, keyboardController ->
    {
        // requestFocus throws if the requester is not attached yet. The error is swallowed and the
        // keyboard is then not shown.
        try {
            focusRequester.requestFocus()
            keyboardController?.show()
        } catch (e: Exception) { /* non-critical */ }
    }
}
