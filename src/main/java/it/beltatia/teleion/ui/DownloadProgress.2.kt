package it.beltatia.teleion.ui

import it.beltatia.teleion.update.AndroidUpdateSnapshot
import kotlin.ranges.coerceIn

// Download progress as a fraction, kept at a small minimum so the bar stays visible.
internal class DownloadProgress(private val upd: AndroidUpdateSnapshot) : () -> Float {
    override fun invoke(): Float {
        val raw = upd.downloadPercent / 100f
        // For example, 2% gives 0.02 and is shown as 0.04, while 150% is shown as 1.
        return raw.coerceIn(0.04f, 1f)
    }
}
