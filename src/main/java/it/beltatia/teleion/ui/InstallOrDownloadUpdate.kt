package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine
import it.beltatia.teleion.update.AndroidUpdateSnapshot

/**
 * Update dialog action: installs the verified APK when it is ready, otherwise
 * asks the engine to download and install the update.
 */
internal class InstallOrDownloadUpdate(
    private val upd: AndroidUpdateSnapshot,
    private val onInstallVerifiedApk: (String) -> Unit,
    private val onClose: () -> Unit,
    private val engine: TeleionClientEngine,
) : () -> Unit {
    override fun invoke() {
        val p = upd.verifiedApkPath
        // Install only when the state is exactly "ready_to_install" and the path is non-blank.
        // Otherwise a download starts, and the dialog stays open.
        if (upd.state == "ready_to_install" && !p.isNullOrBlank()) {
            onInstallVerifiedApk(p)
            onClose()
        } else {
            engine.downloadAndInstallAppUpdate()
        }
    }
}
