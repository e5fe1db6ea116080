/*
 * Returns the install action, which installs the verified APK when one is ready and otherwise asks
 * the engine to download and install.
 */
package it.beltatia.teleion.ui

import it.beltatia.teleion.protocol.TeleionClientEngine
import it.beltatia.teleion.update.AndroidUpdateSnapshot

internal fun InstallUpdateAction(
    upd: AndroidUpdateSnapshot,
    onInstallVerifiedApk: (String) -> Unit,
    engine: TeleionClientEngine,
): () -> Unit = {
    val path = upd.verifiedApkPath
    if (upd.state == "ready_to_install" && !path.isNullOrBlank()) {
        onInstallVerifiedApk(path)
    } else {
        // Taken for any other state, and also for a ready state whose path is null or blank.
        engine.downloadAndInstallAppUpdate()
    }
}
