/*
 * Checks a JSON manifest for a newer Android package and downloads it into a staging folder,
 * keeping it only if its SHA-256 matches the manifest. All progress lives in one
 * AndroidUpdateSnapshot that update() replaces under a lock and passes to onSnapshotChanged, so
 * callers see states such as checking, available, downloading, ready_to_install and error.
 * checkForUpdates records the download URL, size and hash. downloadAndVerifyApk runs a manual
 * check first when those are missing, then streams to a .part file, hashing as it writes, and
 * renames it into place. Both calls block on network I/O.
 */
package it.beltatia.teleion.update

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Version code and name used as AndroidUpdateSnapshot's defaults.
 */
const val CURRENT_ANDROID_VERSION_CODE = 6

const val CURRENT_ANDROID_VERSION_NAME = "2.5.0"

const val OFFICIAL_ANDROID_MANIFEST_URL = "https://downloads.example/app/android-latest.json"

/**
 * Verifica / scarica l'APK ufficiale Teleion indicato dal manifesto
 * e ne verifica l'impronta SHA-256.
 */
class AndroidAppUpdater(
    private val stagingRootDir: File,
    private val manifestUrl: String =
        "https://updates.example/teleion/android-latest.json",
    private val currentVersion: String = "2.5.0",
    private val currentVersionCode: Int = 6,
    customClient: OkHttpClient? = null,
    private val onSnapshotChanged: (AndroidUpdateSnapshot) -> Unit = { },
) {
    // A supplied client is used as is; the default's long read timeout covers streaming a whole
    // package on one call.
    private val http = customClient ?: OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // @Volatile lets snapshot be read without the lock, while every write goes through update().
    @Volatile
    private var _snapshot: AndroidUpdateSnapshot = AndroidUpdateSnapshot(
        currentVersion = currentVersion,
        currentVersionCode = currentVersionCode,
        statusMessage = "Versione attuale $currentVersion",
    )
    val snapshot: AndroidUpdateSnapshot get() = _snapshot

    // The mutator runs under the lock, so concurrent changes apply one after another to the latest
    // value; the listener runs outside it, so calls from different threads may arrive in either
    // order.
    private fun update(mutator: (AndroidUpdateSnapshot) -> AndroidUpdateSnapshot): AndroidUpdateSnapshot {
        val next = synchronized(this) {
            mutator(_snapshot).also { _snapshot = it }
        }
        onSnapshotChanged(next)
        return next
    }

    /** Controlla manifest senza scaricare. Restituisce snapshot aggiornato. */
    fun checkForUpdates(manual: Boolean = false): AndroidUpdateSnapshot {
        val current = _snapshot
        // A check during a download returns at once, so it cannot overwrite the downloading state
        // and its progress.
        if (current.state == "downloading") {
            return current
        }
        update {
            it.copy(
                state = "checking",
                statusMessage = "Verifica disponibilità aggiornamenti su updates.example…",
            )
        }
        return try {
            // Parametro anti-cache sul manifesto
            val separator = if (manifestUrl.contains('?')) '&' else '?'
            val url = "$manifestUrl${separator}cb=${System.currentTimeMillis() / 1000}"
            val req = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache")
                .header("User-Agent", "TeleionAndroid/$currentVersion")
                .build()
            http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) {
                    // Non-2xx responses, malformed JSON and a blank version all land in the catch
                    // below.
                    error("HTTP ${res.code}")
                }
                val text = res.body?.string().orEmpty()
                val json = JSONObject(text)
                // A manifest version such as "v2.6.0-beta" is reduced to "2.6.0".
                val latest = normalizeVersion(json.optString("version", ""))
                val latestCode = json.optInt("versionCode", 0)
                if (latest.isBlank()) {
                    error("Manifesto Android non valido.")
                }
                // Either signal suffices: a larger positive versionCode or a higher dotted
                // version, so current 2.5.0/6 against manifest 2.5.1/0 counts as available.
                val available = (latestCode > 0 && latestCode > currentVersionCode) ||
                    isSemanticVersionNewer(currentVersion, latest)
                val downloadUrl = json.optString("downloadUrl", "").trim().ifBlank { null }
                val fileSize = json.optLong("fileSize", 0L)
                // Lowercased here; downloadAndVerifyApk also requires exactly 64 characters.
                val sha = json.optString("sha256", "").trim().lowercase().ifBlank { null }
                val notes = json.optString("releaseNotes", "").trim().ifBlank { null }
                val published = json.optString("publishedAt", "").trim().ifBlank { null }
                update {
                    it.copy(
                        state = if (available) "available" else "up_to_date",
                        latestVersion = latest,
                        latestVersionCode = latestCode,
                        updateAvailable = available,
                        downloadUrl = downloadUrl,
                        fileSize = fileSize,
                        sha256 = sha,
                        releaseNotes = notes ?: "Aggiornamento ufficiale Teleion Android v$latest verificato SHA-256.",
                        publishedAt = published,
                        downloadPercent = 0,
                        downloadedBytes = 0L,
                        statusMessage = if (available) {
                            "Nuova versione Teleion Android v$latest disponibile."
                        } else {
                            "Teleion Android v$currentVersion è aggiornato all'ultima versione."
                        },
                    )
                }
            }
        } catch (e: Exception) {
            // Only a manual check shows the error; an automatic one falls back to "available" if
            // an earlier check found an update, else "idle", leaving earlier manifest fields in
            // place.
            if (manual) {
                update {
                    it.copy(
                        state = "error",
                        statusMessage = "Verifica aggiornamenti non riuscita: ${e.message}",
                    )
                }
            } else {
                update {
                    it.copy(
                        state = if (it.updateAvailable) "available" else "idle",
                    )
                }
            }
        }
    }

    /** Scarica APK con SHA-256 verification. Restituisce File pronto o lancia. */
    fun downloadAndVerifyApk(): File {
        var snap = _snapshot
        // This check blocks and may leave the state at "error" before the throw below.
        if (!snap.updateAvailable || snap.downloadUrl.isNullOrBlank()) {
            snap = checkForUpdates(manual = true)
        }
        val url = snap.downloadUrl?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Nessun pacchetto APK disponibile per l'aggiornamento.")
        // 64 is the hex length of a SHA-256 digest; anything else stops before any download.
        val expectedSha = snap.sha256?.trim()?.lowercase()?.takeIf { it.length == 64 }
            ?: throw IllegalStateException("Impronta SHA-256 mancante nel manifesto Android.")
        val version = snap.latestVersion ?: "latest"
        val dir = File(stagingRootDir, "updates").also { it.mkdirs() }
        // Files are named by version, using "latest" when none is known.
        val finalFile = File(dir, "Teleion-Android-$version.apk")
        val tmpFile = File(dir, "Teleion-Android-$version.apk.part")

        // A finished file from an earlier run with the right hash is reused without a network
        // call.
        if (finalFile.exists() && computeSha256Hex(finalFile) == expectedSha) {
            update {
                it.copy(
                    state = "ready_to_install",
                    downloadPercent = 100,
                    downloadedBytes = finalFile.length(),
                    verifiedApkPath = finalFile.absolutePath,
                    statusMessage = "Pacchetto Teleion v$version verificato (SHA-256 OK).",
                )
            }
            return finalFile
        }

        // A leftover partial file is removed so writing starts from byte zero.
        if (tmpFile.exists()) tmpFile.delete()

        update {
            it.copy(
                state = "downloading",
                downloadPercent = 0,
                downloadedBytes = 0,
                statusMessage = "Download Teleion Android v$version (0%)…",
            )
        }

        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "TeleionAndroid/$currentVersion")
            .build()
        try { http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                error("Download APK fallito (HTTP ${res.code})")
            }
            val body = res.body ?: error("Risposta APK vuota.")
            // Falls back to the manifest's fileSize; when both are zero, progress below shows a
            // fixed 50.
            val contentLength = body.contentLength().takeIf { it > 0 } ?: snap.fileSize
            // Hashing the bytes as they are written avoids reading the file again.
            val digest = MessageDigest.getInstance("SHA-256")
            FileOutputStream(tmpFile).use { fos ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var downloaded = 0L
                    var lastUiMs = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        fos.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Aggiorna lo stato al massimo ogni 140 ms
                        if (now - lastUiMs >= 140) {
                            // Capped at 99 so that 100 appears only after verification; 30 MB of
                            // 60 MB gives 50.
                            val progress = if (contentLength > 0) {
                                ((downloaded * 100) / contentLength).toInt().coerceIn(0, 99)
                            } else {
                                50
                            }
                            update {
                                it.copy(
                                    state = "downloading",
                                    fileSize = contentLength,
                                    downloadPercent = progress,
                                    downloadedBytes = downloaded,
                                    statusMessage = "Download Teleion Android v$version ($progress%)…",
                                )
                            }
                            lastUiMs = now
                        }
                    }
                    fos.flush()
                }
            }
            // Lowercase hex, matching the normalised expected hash.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expectedSha, ignoreCase = true)) {
                // A mismatched file is deleted, so it never becomes finalFile.
                tmpFile.delete()
                update {
                    it.copy(
                        state = "error",
                        statusMessage = "Impronta SHA-256 dell'APK scaricato non valida!",
                    )
                }
                throw SecurityException("SHA-256 mismatch: expected=$expectedSha actual=$actual")
            }
            // An older file of the same name is replaced by the verified one.
            if (finalFile.exists()) finalFile.delete()
            tmpFile.renameTo(finalFile)
            update {
                it.copy(
                    state = "ready_to_install",
                    fileSize = finalFile.length(),
                    downloadPercent = 100,
                    downloadedBytes = finalFile.length(),
                    verifiedApkPath = finalFile.absolutePath,
                    statusMessage = "Teleion v$version scaricato e verificato — pronto per l'installazione.",
                )
            }
        } } catch (e: Exception) {
            // A failed download ends in "error" (not "downloading"), so it can be tried again.
            if (e !is SecurityException) update { it.copy(state = "error", statusMessage = e.message ?: "Download APK fallito.") }
            // A SecurityException has already set its own message, so only other failures are
            // recorded here; every failure is rethrown.
            throw e
        }
        return finalFile
    }

    companion object {
        /**
         * Strips whitespace, a leading "v" and/or "V", and anything from "-" or "+": "
         * v2.5.0-rc1+7" becomes "2.5.0".
         */
        fun normalizeVersion(raw: String): String =
            raw.trim().removePrefix("v").removePrefix("V").substringBefore('-').substringBefore('+')

        /**
         * Compares numeric parts left to right with missing parts as 0, so 2.5 equals 2.5.0 and
         * 2.10.0 beats 2.9.9; unparseable input on either side means not newer.
         */
        fun isSemanticVersionNewer(currentRaw: String, remoteRaw: String): Boolean {
            val a = parseParts(currentRaw)
            val b = parseParts(remoteRaw)
            if (a.isEmpty() || b.isEmpty()) return false
            val max = maxOf(a.size, b.size)
            for (i in 0 until max) {
                val av = a.getOrElse(i) { 0 }
                val bv = b.getOrElse(i) { 0 }
                if (bv != av) return bv > av
            }
            return false
        }

        private fun parseParts(raw: String): List<Int> {
            val cleaned = normalizeVersion(raw)
            if (cleaned.isBlank()) return emptyList()
            // One non-integer part discards the whole version: "2.x.1" gives an empty list.
            return cleaned.split('.').mapNotNull { it.toIntOrNull() ?: return emptyList() }
        }

        /**
         * Streams in 64 KB blocks and returns lowercase hex, the format compared after a download.
         */
        fun computeSha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
