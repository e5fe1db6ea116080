package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine
import it.beltatia.teleion.update.AndroidUpdateSnapshot

// Installs an already verified APK when ready, otherwise starts the download.
internal class InstallUpdateAction(
    private val upd: AndroidUpdateSnapshot,
    private val onInstallVerifiedApk: (String) -> Unit,
    private val engine: TeleionClientEngine,
) : () -> Unit {
    override fun invoke() {
        val verifiedApk = upd.verifiedApkPath
        // A ready state with a missing or blank path falls back to downloading again.
        if (upd.state == "ready_to_install" && !verifiedApk.isNullOrBlank()) {
            onInstallVerifiedApk(verifiedApk)
        } else {
            engine.downloadAndInstallAppUpdate()
        }
    }
}
