/*
 * Copies each string it receives into the shared targetId state, replacing the previous one.
 */
package it.beltatia.teleion.ui

import androidx.compose.runtime.MutableState

internal class TargetIdChangeHandler(
    private val targetId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        targetId.value = value
    }
}
