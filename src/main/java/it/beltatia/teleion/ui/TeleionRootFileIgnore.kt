/*
 * File callback that ignores its argument, for callers that require one.
 */
package it.beltatia.teleion.ui

import java.io.File

internal object TeleionRootFileIgnore : (File) -> Unit {
    override fun invoke(value: File) = Unit
}
