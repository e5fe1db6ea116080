package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class RemoteTargetFormatter(
    private val remoteTarget: MutableState<String>,
) : (String) -> Unit {
    // Numeric input of up to 9 digits is grouped as "XXX XXX XXX"; anything else is kept as typed.
    override fun invoke(s: String) {
        val digits = s.filter { c -> c.isDigit() }
        val formatted = when {
            // Only digits and whitespace qualify. Typed spaces are dropped and the digits
            // regrouped: "12345" becomes "123 45". Ten digits, or "12a", stay as typed.
            s.all { c -> c.isDigit() || c.isWhitespace() } -> when {
                digits.length <= 3 -> digits
                digits.length <= 6 -> "${digits.substring(0, 3)} ${digits.substring(3)}"
                digits.length <= 9 -> "${digits.substring(0, 3)} ${digits.substring(3, 6)} ${digits.substring(6)}"
                else -> s
            }

            else -> s
        }
        remoteTarget.value = formatted
    }
}
