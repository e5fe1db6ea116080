/*
 * Turns the snapshot's download percent into a progress fraction clamped to 0.04–1; 50 gives 0.5,
 * while 0 or negative values give 0.04.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.update.AndroidUpdateSnapshot

/** Avanzamento download in AndroidUpdateModalDialog. */
internal class AndroidUpdateDownloadProgress(
    private val upd: AndroidUpdateSnapshot,
) : () -> Float {
    override fun invoke(): Float = (upd.downloadPercent / 100f).coerceIn(0.04f, 1f)
}
