/*
 * Maps the download percent to a fraction held between 0.04 and 1: 0 gives 0.04, 50 gives 0.5.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.update.AndroidUpdateSnapshot
import kotlin.ranges.coerceIn

internal fun DownloadProgress(upd: AndroidUpdateSnapshot): () -> Float = {
    (upd.downloadPercent / 100f).coerceIn(0.04f, 1f)
}
