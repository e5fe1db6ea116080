/*
 * Copies each edit of the password field into the draft that the connect action sends.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class OutgoingConnectionPasswordChangeAction(
    private val pwdDraft: MutableState<String>
) : (String) -> Unit {
    override fun invoke(next: String) {
        pwdDraft.value = next
    }
}
