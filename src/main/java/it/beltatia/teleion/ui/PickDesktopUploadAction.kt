/*
 * Returns a callback that passes the fixed target "@desktop" to onPickUploadFile.
 */
package it.beltatia.teleion.ui

internal fun PickDesktopUploadAction(onPickUploadFile: (String) -> Unit): () -> Unit {
    return { onPickUploadFile("@desktop") }
}
