/*
 * Holds the updater's whole visible state as an immutable value that AndroidAppUpdater replaces
 * through copy().
 */
package it.beltatia.teleion.update

/**
 * state is a plain string; AndroidAppUpdater sets idle, checking, available, up_to_date,
 * downloading, ready_to_install and error.
 */
data class AndroidUpdateSnapshot(
    val currentVersion: String = CURRENT_ANDROID_VERSION_NAME,
    val currentVersionCode: Int = CURRENT_ANDROID_VERSION_CODE,
    val latestVersion: String? = null,
    val latestVersionCode: Int = 0,
    val updateAvailable: Boolean = false,
    val state: String = "idle",
    val downloadUrl: String? = null,
    val fileSize: Long = 0,
    val sha256: String? = null,
    val releaseNotes: String? = null,
    val publishedAt: String? = null,
    val downloadPercent: Int = 0,
    val downloadedBytes: Long = 0,
    val verifiedApkPath: String? = null,
    val statusMessage: String = "Versione attuale $CURRENT_ANDROID_VERSION_NAME",
)
